/*
 * Fetches the user's most recent check-in (limit=1) on a worker thread, updating a notification on
 * each retry, and posts the HttpResult to the callback through the UI handler.
 */
package com.fenvolia.intents;

import android.content.Context;

import com.fenvolia.common.UIHandler;
import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

class LastCheckinThread extends Thread {

	LastCheckinThread(Context context,UIHandler handler,Action callback) {
		this.context = context;
		this.handler = handler;
		this.callback = callback;
	}

	private final Context context;
	private final UIHandler handler;
	private final Action callback;

	@Override
	public void run() {
		
			HttpResult lastCheckinResult=null;
			try {
				final HttpRequest req=new HttpRequest(ActivityFsIntents.getIgnoreCertificateErrors(context));
				//The retry action is to do nothing but update the notification so you know what's going on
				lastCheckinResult=req.sendGet("https://api.foursquare.com/v2/users/self/checkins?limit=1&oauth_token="+ActivityFsIntents.getTokenFromPreferences(context), 25,15,new HttpRequest.HttpRequestRetryAction() {
					
					@Override
					public void doAction(int retry,int total) {
						// The message hardcodes 25 to match the retry count passed to sendGet;
						// total is not used.
						ActivityFsIntents.notify(context, "Connection not successful. Retry "+retry+" of 25...", R.string.settings_notification_check_duplicate);
					}
				});
			} catch (Exception e) {
				// Any exception is reported and leaves lastCheckinResult null, so the callback
				// must cope with a null result.
				ServiceCheckin.notifyException(context, e);
			}
			// Copied into a final local so the anonymous Runnable can capture it.
			final HttpResult res=lastCheckinResult;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					callback.run(res);
				}
			});
	}
}
