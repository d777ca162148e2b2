/*
 * Downloads the user's mayorships on a worker thread, stores the raw response body and the
 * download time as screen preferences, then passes the body to the action.
 */
package com.fenvolia.intents;

import android.content.Context;

import com.fenvolia.common.Preferences;
import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

class MayorshipDownloadThread extends Thread {
	private final Context context;
	private final Action action;

	MayorshipDownloadThread(Context context,Action action) {
		this.context = context;
		this.action=action;
	}

	@Override
	public void run() {
		// Passes false where the other downloaders pass the ignore-certificate-errors setting.
		final HttpRequest req=new HttpRequest(false);
		try{
			HttpResult result=req.sendGet("https://api.foursquare.com/v2/users/self/mayorships?oauth_token="+ActivityFsIntents.getTokenFromPreferences(context), 1, 5, new HttpRequest.HttpRequestRetryAction() {
				
				@Override
				public void doAction(int retry,int total) {
					
				}
			});
			// A null result or null body stores nothing and skips the action; exceptions are
			// reported and skip it too.
			if (result!=null){
				if (result.getResult()!=null){
					String mayorships=result.getResult();
					ActivityFsIntents.setScreenPreference(context,ActivityFsIntents.MAYORSHIP_DOWNLOAD, mayorships);
					//Store what time we did this
					Preferences.setScreenPreferenceNow(context, ActivityFsIntents.MAYORSHIP_DOWNLOAD_DAYS);
					
					// Runs on this worker thread, since no handler is used here.
					action.run(mayorships);
				}
			}
		}catch (Exception e) {
			ServiceCheckin.notifyException(context, e);
		}
	}
}
