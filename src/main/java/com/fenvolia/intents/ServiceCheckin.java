package com.fenvolia.intents;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenvolia.intents.entities.preventionTypeAndTimeToWait;
import com.fenvolia.intents.fsactions.FoursquareAction;
import com.fenvolia.intents.fsactions.FoursquareCheckin;
import com.fenvolia.intents.fsactions.FoursquareTip;
import com.fenvolia.intents.fsactions.FoursquareTodo;
import com.fenvolia.intents.fsactions.FoursquareVenueDetails;
import com.fenvolia.intents.library.R;

/**
 * Runs the action that the data URI's host names (checkin, tip, todo, venue) and stops when the
 * action is done. With drive/walk-by prevention on, a check-in first waits and checks in only if
 * the location has not moved away meanwhile.
 */
public class ServiceCheckin extends Service {
	private static final String TAG = "FsIntents";
	/**
	 * Moving farther than this (or than the location's accuracy, when larger) while waiting counts
	 * as having moved away.
	 */
	private static final int MOVED_AWAY_METRES = 200;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Uri data = intent.getData();
		FoursquareAction action = getAction(data.getHost());
		if (action == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		action.init(this, data);
		preventionTypeAndTimeToWait prevention = getPrevention(data);
		if (action instanceof FoursquareCheckin && prevention.timeToWait > 0)
			checkinIfNotMovedAway(action, prevention, startId);
		else
			performAction(action, startId);
		return START_NOT_STICKY;
	}

	private static FoursquareAction getAction(String host) {
		if ("checkin".equals(host))
			return new FoursquareCheckin();
		if ("tip".equals(host))
			return new FoursquareTip();
		if ("todo".equals(host))
			return new FoursquareTodo();
		if ("venue".equals(host))
			return new FoursquareVenueDetails();
		return null;
	}

	/**
	 * The drive or walk choice comes from the request's DRIVE_WALK_BY_PREF parameter, or from the
	 * settings when it has none. Nothing to wait when prevention is off or neither was chosen.
	 */
	private preventionTypeAndTimeToWait getPrevention(Uri data) {
		preventionTypeAndTimeToWait prevention = new preventionTypeAndTimeToWait();
		if (!ActivityFsIntents.getScreenPreferenceBoolean(this, R.string.settings_drive_walk_by))
			return prevention;
		prevention.type = data.getQueryParameter(CreateShortcutActivity.DRIVE_WALK_BY_PREF);
		if (prevention.type == null || prevention.type.equals(""))
			prevention.type = ActivityFsIntents.getScreenPreference(this, ActivityFsIntents.DRIVE_OR_WALK);
		// The values are in the order of driveWalkTexts: don't prevent, drive by, walk by.
		String[] choices = getResources().getStringArray(R.array.driveWalkValues);
		if (choices[1].equals(prevention.type))
			prevention.timeToWait = ActivityFsIntents.getScreenPreferenceInt(this, R.string.settings_drive_by_time, 60);
		else if (choices[2].equals(prevention.type))
			prevention.timeToWait = ActivityFsIntents.getScreenPreferenceInt(this, R.string.settings_walk_by_time, 180);
		return prevention;
	}

	/**
	 * Takes the location, waits timeToWait seconds through a delayed post (nothing blocks), takes
	 * it again and checks in only when it has not moved away.
	 */
	private void checkinIfNotMovedAway(final FoursquareAction action, final preventionTypeAndTimeToWait prevention, final int startId) {
		ActivityFsIntents.notify(this, "Drive/walk-by prevention: will check in after " + prevention.timeToWait
				+ " seconds if you are still there.", R.string.settings_notification_drive_by_before);
		ActivityFsIntents.getCurrentLocation(this, new ActivityFsIntents.Action<Location>() {
			@Override
			public void run(final Location before) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityFsIntents.notify(ServiceCheckin.this, "Drive/walk-by prevention: checking the location again...",
								R.string.settings_notification_drive_by_status);
						ActivityFsIntents.getCurrentLocation(ServiceCheckin.this, new ActivityFsIntents.Action<Location>() {
							@Override
							public void run(Location after) {
								if (hasMovedAway(before, after)) {
									ActivityFsIntents.notify(ServiceCheckin.this, "Check-in prevented: you moved away ("
											+ (int) before.distanceTo(after) + "m).", R.string.settings_notification_drive_by_after);
									stopSelf(startId);
								} else {
									performAction(action, startId);
								}
							}
						});
					}
				}, prevention.timeToWait * 1000L);
			}
		});
	}

	/**
	 * Without both locations nothing shows a move, so the check-in goes ahead.
	 */
	private static boolean hasMovedAway(Location before, Location after) {
		if (before == null || after == null)
			return false;
		return before.distanceTo(after) > Math.max(MOVED_AWAY_METRES, after.getAccuracy());
	}

	private void performAction(FoursquareAction action, final int startId) {
		try {
			action.performAction(new Runnable() {
				@Override
				public void run() {
					stopSelf(startId);
				}
			});
		} catch (Exception e) {
			notifyException(this, e);
			stopSelf(startId);
		}
	}

	public static void notifyException(Context context, Throwable e) {
		notifyException(context, e, null);
	}

	/**
	 * Logs the error with info (a URI or a stored value, kept out of the notification) and
	 * reports it as an unknown-error notification.
	 */
	public static void notifyException(Context context, Throwable e, String info) {
		Log.e(TAG, info == null ? "Error" : "Error with " + info, e);
		ActivityFsIntents.notify(context, "Error: " + e, R.string.settings_notification_unknown_error);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
