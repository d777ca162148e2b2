/*
 * Refreshes the user's venue history for the last month. It first obtains categories, forcing a
 * download when force is set. In that callback it records the history time and requests venue
 * history since one month ago on a new thread. Each item becomes an FsVenue with its visit count
 * and category ids, and the list is saved as a preference and posted to the callback through the
 * UI handler.
 */
package com.fenvolia.intents;

import android.content.Context;
import android.text.format.Time;

import com.fenvolia.common.UIHandler;
import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.intents.entities.FsCategories;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.FsVenues;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HistoryDownloadRunnable implements Runnable {
	private final Context context;
	private final boolean force;
	private final Action callback;
	private final UIHandler handler;

	HistoryDownloadRunnable(Context context, boolean force,
			Action callback,UIHandler handler) {
		this.context = context;
		this.force = force;
		this.callback = callback;
		this.handler=handler;
	}

	@Override
	public void run() {
		ActivityFsIntents.getCategories(context, force, new Action<FsCategories>() {
			
			@Override
			public void run(FsCategories data) {
				
				Time t=new Time();
				t.setToNow();
				ActivityFsIntents.setPreference(context, ActivityFsIntents.HISTORY_LAST_TIME, t.toMillis(false));

				Time one_month_ago=new Time();
				one_month_ago.setToNow();
				// Normalize rolls a month underflow into the prior year, so a time in January
				// (month 0) becomes December of the previous year.
				one_month_ago.month-=1;
				one_month_ago.normalize(false);
				// toMillis gives milliseconds; dividing by 1000 gives the Unix seconds that
				// afterTimestamp takes.
				long after_time=one_month_ago.toMillis(false)/1000;
				String url;
				final HttpRequest req=new HttpRequest(ActivityFsIntents.getIgnoreCertificateErrors(context));
				
				ActivityFsIntents.notify(context, "Downloading  history...", R.string.settings_notification_download_history);	
				url=String.format(
						"https://api.foursquare.com/v2/users/self/venuehistory?oauth_token=%s&afterTimestamp=%d",
						ActivityFsIntents.getTokenFromPreferences(context), after_time);
				// Sent from its own thread: this callback may run on the UI thread.
				new Thread() {
					@Override
					public void run() {
						final FsVenues venues=new FsVenues();
						HttpResult result=req.sendGetNoExceptions(url);
						if (result.isSuccess()){
							try {
								JSONArray items=new JSONObject(result.getResult()).getJSONObject("response").getJSONObject("venues").getJSONArray("items");
								for (int i=0;i<items.length();i++){
									JSONObject venue=items.getJSONObject(i).getJSONObject("venue");
									FsVenue fsVenue=new FsVenue();
									fsVenue.setVenueId(venue.getString("id"));
									fsVenue.setVenueName(venue.getString("name"));
									// beenHere is read from the item, not from its nested venue
									// object, and getInt throws if it is absent.
									fsVenue.setTimesVisited(items.getJSONObject(i).getInt("beenHere"));
									// optJSONArray returns null for a venue with no categories
									// array, and the loop condition then adds no ids.
									JSONArray categories=venue.optJSONArray("categories");
									for (int j=0;categories!=null && j<categories.length();j++)
										fsVenue.addCategoryId(categories.getJSONObject(j).getString("id"));
									venues.add(fsVenue);
								}
								ActivityFsIntents.setPreference(context, ActivityFsIntents.HISTORY, venues.toString());
								ActivityFsIntents.notify(context, "History Download done...", R.string.settings_notification_download_history_done);
							} catch (JSONException e) {
								ServiceCheckin.notifyException(context, e);
							}
						} else
							ActivityFsIntents.notify(context, "History Download Error... Please check your connection.", R.string.settings_notification_download_history);
						// Without a callback the venues are only stored, not posted.
						if (callback!=null)
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									callback.run(venues);
								}
							});
					}
				}.start();
			}
		});
	}
}
