/*
 * Downloads the category list on a worker thread when the live-folder setting is on or the caller
 * forces it, pulls id and name pairs out of the response with a shared regex, saves them as a
 * preference string and hands the result back through the UI handler. The callback is posted in
 * every case, so it gets an empty FsCategories when the download is skipped or fails.
 */
package com.fenvolia.intents;

import android.content.Context;
import android.text.format.Time;

import com.fenvolia.common.UIHandler;
import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.intents.entities.FsCategories;
import com.fenvolia.intents.entities.FsCategory;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import java.util.regex.Matcher;

class CategoriesDownloadThread extends Thread {
	private final Context context;
	private final UIHandler handler;
	private final Action callback;
	private final boolean force;

	CategoriesDownloadThread(Context context,boolean force, UIHandler handler,
			Action callback) {
		this.context = context;
		this.force=force;
		this.handler = handler;
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		final FsCategories cats=new FsCategories();
		boolean active=ActivityFsIntents.getScreenPreferenceBoolean(context, R.string.settings_live_folder_active);
		// When neither flag is set, no request is made and cats stays empty for the callback.
		if (active||force){
			String url=String.format("https://api.foursquare.com/v2/venues/categories?oauth_token=%s",ActivityFsIntents.getTokenFromPreferences(context));
			
			ActivityFsIntents.notify(context, "Downloading categories...", R.string.settings_notification_download_history);	
			HttpRequest req=new HttpRequest(ActivityFsIntents.getIgnoreCertificateErrors(context));
			HttpResult categories=req.sendGetNoExceptions(url);
			if (categories.isSuccess()){
					Matcher m=ActivityFsIntents.patternCategories.matcher(categories.getResult());
					Time t=new Time();
					t.setToNow();
					// The last-download time is stored as soon as the request succeeds, before any
					// parsing.
					ActivityFsIntents.setPreference(context, ActivityFsIntents.CATEGORIES_LAST_TIME, t.toMillis(false));
					while(m.find()){
						// Group 1 of the pattern is taken as the category id and group 2 as its
						// name.
						String id=m.group(1);
						String name=m.group(2);
						FsCategory cat=new FsCategory();
						cat.setId(id);
						cat.setName(name);
						cats.add(cat);
					}
					
					ActivityFsIntents.setPreference(context, ActivityFsIntents.CATEGORIES, cats.toString());
					ActivityFsIntents.notify(context, "Categories Download done...", R.string.settings_notification_download_history);
				} else{
					ActivityFsIntents.notify(context, "Categories Download Error... Please check your connection.", R.string.settings_notification_download_history);
				}
			}
		// Posted through the handler rather than called directly, so callback.run runs on the
		// handler's thread, not this worker.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				callback.run(cats);
			}
		});
	}
}
