package com.fenvolia.intents;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.Toast;

import com.fenvolia.common.Preferences;
import com.fenvolia.common.UIHandler;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.controls.SettingsWidget;
import com.fenvolia.intents.entities.CheckinHistoryItem;
import com.fenvolia.intents.entities.FsCategories;
import com.fenvolia.intents.entities.FsCategory;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.FsVenues;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.SettingsManager;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;
import com.fenvolia.web.HttpResult;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Base of the app's activities and home of its shared helpers. It asks for a token when none is
 * stored, runs the pickers (venue, per-check-in settings, voice) and hands their results to the
 * hooks. "Screen preferences" are the default shared preferences the settings screens edit, int
 * settings kept as text. "Preferences" are the app's own data in a private file.
 */
public abstract class ActivityFsIntents extends Activity {
	public static String AUTH_TOKEN = "authtoken";
	public static String CATEGORIES = "categories";
	public static String CATEGORIES_LAST_TIME = "categorieslasttime";
	public static String CHECKIN_COUNT = "checkincount";
	/**
	 * Bundle key of the drive/walk choice, and the screen preference of the default choice, so it
	 * must equal the value of R.string.settings_drive_walk_by_choose.
	 */
	public static String DRIVE_OR_WALK = "settings_drive_walk_by_choose";
	public static String HISTORY = "history";
	public static String HISTORY_LAST_TIME = "historylasttime";
	public static String MAYORSHIP_DOWNLOAD = "mayorshipdownload";
	public static String MAYORSHIP_DOWNLOAD_DAYS = "mayorshipdownloaddays";
	/** Minutes. */
	public static int MINIMUM_WIFI_SCAN_INTERVAL = 5;
	public static String VENUE_ID = "venueid";
	public static String WIFI_SCANS_SETTING = "wifiscans";
	public static String appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fsintents";
	/**
	 * A category object as the API prints it: group 1 is the id, group 2 the name.
	 */
	public static Pattern patternCategories = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"([^\"]+)\"");

	private static final String TOKEN = "token";
	private static final String TIME_PREF = "time_";
	private static final String NAME_PREF = "name_";
	private static final String NEXT_WIFI_SCAN = "nextwifiscan";
	/** Levels 0 to 10, the range of the signal seekbar. */
	private static final int SIGNAL_LEVELS = 11;
	/**
	 * Request codes of the base's own pickers. Subclasses use 1981973 and wifi venue ids.
	 */
	private static final int REQUEST_TOKEN = 1970001;
	private static final int REQUEST_VENUE = 1970002;
	private static final int REQUEST_VENUE_TASKER = 1970003;
	private static final int REQUEST_SETTINGS_SINGLE = 1970004;
	private static final int REQUEST_VOICE = 1970005;

	protected Activity me;
	/** The check-in being configured in ActivityPreferencesSingle. */
	private IntentCheckinTasker pendingCheckin;
	/** The venue just chosen for a new check-in; null while an existing one is edited. */
	private FsVenue pendingVenue;
	private int pendingId;

	public interface Action<T> {
		public void run(T data);
	}

	public interface Action2<T1, T2> {
		public void run(T1 data1, T2 data2);
	}

	public interface Callable<T, R> {
		public R call(T item) throws Exception;
	}

	public interface WifiScanResultsReceiver {
		public void run(Context context, List<ScanResult> results);
	}

	/**
	 * A boolean setting that Tasker and the widget can read and switch, with its label.
	 */
	public static class GetterAndSetter {
		private final java.util.concurrent.Callable<Boolean> getter;
		private final Action<Boolean> setter;
		private final String description;

		public GetterAndSetter(java.util.concurrent.Callable<Boolean> getter, Action<Boolean> setter, String description) {
			this.getter = getter;
			this.setter = setter;
			this.description = description;
		}

		public java.util.concurrent.Callable<Boolean> getGetter() {
			return getter;
		}

		public Action<Boolean> getSetter() {
			return setter;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Hands the first fix to the callback. If none comes, LastLocationFallbackThread hands over
	 * the last known location after the timeout.
	 */
	public static class LocationListenerWithFallbackOnLastLocation implements LocationListener {
		Action<Location> callback;
		LocationManager locationManager;
		String locationProvider;
		Thread fallback;

		@Override
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			fallback.interrupt();
			callback.run(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		if (getTokenFromPreferences(this) == null)
			getTokenFromUser();
		onCreateSpecific(savedInstanceState);
	}

	protected abstract void onCreateSpecific(Bundle savedInstanceState);

	/**
	 * Opens the sign-in page, which stores the token itself.
	 */
	protected void getTokenFromUser() {
		startActivityForResult(new Intent(this, ActivityWebView.class), REQUEST_TOKEN);
	}

	/**
	 * Cancels of every picker but sign-in come here; choosePlaceFoursquare's go to onNoVenueChosen.
	 */
	public void onActivityResultCancel() {
	}

	/**
	 * Results of requests this class did not start, cancels left out.
	 */
	protected void onActivityResultSpecific(int requestCode, int resultCode, Intent data) {
	}

	protected void onVenueChosen(FsVenue venue) {
	}

	protected void onNoVenueChosen() {
	}

	protected void onTaskerVenueChosen(IntentCheckinTasker intent, FsVenue venue) {
	}

	protected void onTaskerVenueConfigured(int id, IntentCheckinTasker intent) {
	}

	protected void onVoiceCommandChosen(int id, ArrayList<String> command) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TOKEN)
			return;
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == REQUEST_VENUE)
				onNoVenueChosen();
			else
				onActivityResultCancel();
			return;
		}
		if (requestCode == REQUEST_VENUE) {
			onVenueChosen(getVenueFromResult(data));
		} else if (requestCode == REQUEST_VENUE_TASKER) {
			pendingVenue = getVenueFromResult(data);
			pendingCheckin = new IntentCheckinTasker(this, pendingVenue.getVenueId(), true);
			pendingCheckin.setExtraStringBlurb(pendingVenue.getVenueName());
			pendingCheckin.setShout(pendingVenue.getVenueShout());
			editSinglePreferences();
		} else if (requestCode == REQUEST_SETTINGS_SINGLE) {
			FsVenue venue = pendingVenue;
			if (venue == null) {
				venue = new FsVenue();
				venue.setVenueId(pendingCheckin.getVenueId());
				venue.setVenueName(pendingCheckin.getExtraStringBlurb());
			}
			String label = getCheckinLabel(this);
			if (!TextUtils.isEmpty(label))
				venue.setVenueName(label);
			pendingCheckin.setInfoFromSinglePreferences(venue);
			if (pendingVenue == null)
				onTaskerVenueConfigured(pendingId, pendingCheckin);
			else
				onTaskerVenueChosen(pendingCheckin, venue);
		} else if (requestCode == REQUEST_VOICE) {
			onVoiceCommandChosen(pendingId, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
		} else {
			onActivityResultSpecific(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads ActivityVenueSearch's result: the name in the blurb, id and shout in the bundle.
	 */
	private static FsVenue getVenueFromResult(Intent data) {
		Bundle bundle = data.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE);
		FsVenue venue = new FsVenue();
		venue.setVenueId(bundle.getString(VENUE_ID));
		venue.setVenueName(data.getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));
		venue.setVenueShout(bundle.getString("shoutpa"));
		return venue;
	}

	/**
	 * Copies pendingCheckin into the settings ActivityPreferencesSingle edits, then opens it.
	 */
	private void editSinglePreferences() {
		setScreenPreference(this, getString(R.string.settings_checkin_label), pendingCheckin.getExtraStringBlurb());
		setScreenPreference(this, getString(R.string.settings_drive_walk_by_choose_single), pendingCheckin.getDriveOrWalk());
		setScreenPreference(this, R.string.settings_fb_single, pendingCheckin.isShareFb());
		setScreenPreference(this, R.string.settings_tw_single, pendingCheckin.isShareTw());
		setScreenPreference(this, R.string.settings_fs_single, pendingCheckin.isShareFs());
		setScreenPreference(this, getString(R.string.settings_shout_single), pendingCheckin.getShout());
		setScreenPreference(this, R.string.settings_cooldown_single, pendingCheckin.getCooldown());
		setScreenPreference(this, R.string.settings_duplicate_single, pendingCheckin.allowDuplicate());
		startActivityForResult(new Intent(this, ActivityPreferencesSingle.class), REQUEST_SETTINGS_SINGLE);
	}

	/**
	 * Venue picker; ends in onVenueChosen or onNoVenueChosen.
	 */
	public void choosePlaceFoursquare(Activity activity) {
		activity.startActivityForResult(new Intent(activity, ActivityVenueSearch.class), REQUEST_VENUE);
	}

	/**
	 * Venue picker, then the per-check-in settings; ends in onTaskerVenueChosen.
	 */
	public void choosePlaceFoursquareTasker() {
		startActivityForResult(new Intent(this, ActivityVenueSearch.class), REQUEST_VENUE_TASKER);
	}

	/**
	 * Edits the settings of an existing check-in; ends in onTaskerVenueConfigured with the same id.
	 */
	public void choosePlaceFoursquareTasker(IntentCheckinTasker intent, int id) {
		pendingCheckin = intent;
		pendingVenue = null;
		pendingId = id;
		editSinglePreferences();
	}

	/**
	 * Speech recognition; ends in onVoiceCommandChosen with the same id and the alternatives.
	 */
	public void chooseVoiceCommand(int id) {
		pendingId = id;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the check-in command");
		startActivityForResult(intent, REQUEST_VOICE);
	}

	public boolean isLite() {
		return isLite(this);
	}

	public static boolean isLite(Context context) {
		return context.getPackageName().endsWith(".lite");
	}

	/**
	 * The full build's licence check. A refusal is shown in a dialog whose OK closes the activity
	 * when exitIfNotLicensed is set.
	 */
	public static void checkLicense(final Activity activity, final boolean exitIfNotLicensed, boolean isLite) {
		if (isLite)
			return;
		final Runnable refused = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle("License").setMessage(R.string.text_not_licensed)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (exitIfNotLicensed)
									activity.finish();
							}
						}).show();
			}
		};
		new LicenseChecker(activity).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
			}

			@Override
			public void dontAllow(int reason) {
				activity.runOnUiThread(refused);
			}

			@Override
			public void applicationError(int errorCode) {
				activity.runOnUiThread(refused);
			}
		});
	}

	/**
	 * The settings screen persists its defaults when first opened, so a stored notification icon
	 * means it was set up.
	 */
	public static boolean isFsIntentsConfigured(Context context) {
		return getScreenPreferences(context).contains(context.getString(R.string.settings_notification_icon));
	}

	public static Intent getOpenFsIntentsFacebookIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.example/FsIntents"));
	}

	// Screen preferences

	private static SharedPreferences getScreenPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getScreenPreference(Context context, String key) {
		return getScreenPreferences(context).getString(key, null);
	}

	public static String getScreenPreference(Context context, int key) {
		return getScreenPreference(context, context.getString(key));
	}

	public static boolean getScreenPreferenceBoolean(Context context, String key) {
		return getScreenPreferences(context).getBoolean(key, false);
	}

	public static boolean getScreenPreferenceBoolean(Context context, int key) {
		return getScreenPreferenceBoolean(context, key, false);
	}

	public static boolean getScreenPreferenceBoolean(Context context, int key, boolean defaultValue) {
		return getScreenPreferences(context).getBoolean(context.getString(key), defaultValue);
	}

	/**
	 * Parses the stored text; absent or blank gives the default (the library's reading).
	 */
	public static int getScreenPreferenceInt(Context context, String key, int defaultValue) {
		return Preferences.getScreenPreferenceInt(context, key, defaultValue);
	}

	public static int getScreenPreferenceInt(Context context, int key) {
		return getScreenPreferenceInt(context, key, 0);
	}

	public static int getScreenPreferenceInt(Context context, int key, int defaultValue) {
		return getScreenPreferenceInt(context, context.getString(key), defaultValue);
	}

	public static void setScreenPreference(Context context, String key, String value) {
		getScreenPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Stored as text, as the text and list preferences keep it.
	 */
	public static void setScreenPreference(Context context, String key, int value) {
		setScreenPreference(context, key, Integer.toString(value));
	}

	public static void setScreenPreference(Context context, String key, boolean value) {
		getScreenPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setScreenPreference(Context context, int key, boolean value) {
		setScreenPreference(context, context.getString(key), value);
	}

	public static void setScreenPreference(Context context, int key, int value) {
		setScreenPreference(context, context.getString(key), value);
	}

	public static String getCheckinLabel(Context context) {
		return getScreenPreference(context, R.string.settings_checkin_label);
	}

	public static String getDriveOrWalkBySingle(Context context) {
		return getScreenPreference(context, R.string.settings_drive_walk_by_choose_single);
	}

	public static boolean getShareFbSingle(Context context) {
		return getScreenPreferenceBoolean(context, R.string.settings_fb_single);
	}

	public static boolean getShareTwSingle(Context context) {
		return getScreenPreferenceBoolean(context, R.string.settings_tw_single);
	}

	public static boolean getShareFsSingle(Context context) {
		return getScreenPreferenceBoolean(context, R.string.settings_fs_single);
	}

	public static String getShoutSingle(Context context) {
		return getScreenPreference(context, R.string.settings_shout_single);
	}

	/**
	 * Blank means the usual 30 minutes.
	 */
	public static int getCooldownSingle(Context context) {
		return getScreenPreferenceInt(context, R.string.settings_cooldown_single, 30);
	}

	public static boolean getDuplicateSingle(Context context) {
		return getScreenPreferenceBoolean(context, R.string.settings_duplicate_single);
	}

	public static boolean getIgnoreCertificateErrors(Context context) {
		return getScreenPreferenceBoolean(context, R.string.settings_ignore_certificates);
	}

	// Preferences: the app's own data

	private static SharedPreferences getDataPreferences(Context context) {
		return context.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getPreference(Context context, String key) {
		return getDataPreferences(context).getString(key, null);
	}

	public static boolean getPreferenceBoolean(Context context, String key) {
		return getDataPreferences(context).getBoolean(key, false);
	}

	public static int getPreferenceInt(Context context, String key) {
		return getDataPreferences(context).getInt(key, 0);
	}

	public static long getPreferenceLong(Context context, String key) {
		return getDataPreferences(context).getLong(key, 0);
	}

	public static void setPreference(Context context, String key, String value) {
		getDataPreferences(context).edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, int value) {
		getDataPreferences(context).edit().putInt(key, value).commit();
	}

	public static void setPreference(Context context, String key, boolean value) {
		getDataPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(Context context, String key, long value) {
		getDataPreferences(context).edit().putLong(key, value).commit();
	}

	public static String getTokenFromPreferences(Context context) {
		return getPreference(context, TOKEN);
	}

	/**
	 * Null clears the token.
	 */
	public static void setTokenToPreferences(Context context, String token) {
		setPreference(context, TOKEN, token);
	}

	// Local check-in history: a time preference and a saved name per venue

	/**
	 * Key of the venue's last check-in time (millis).
	 */
	public static String getTimePref(String venueId) {
		return TIME_PREF + venueId;
	}

	public static void deleteTimePref(Context context, String venueId) {
		getDataPreferences(context).edit().remove(getTimePref(venueId)).commit();
	}

	public static void saveVenueName(Context context, FsVenue venue) {
		setPreference(context, NAME_PREF + venue.getVenueId(), venue.getVenueName());
	}

	public static String getSavedVenueName(Context context, String venueId) {
		return getPreference(context, NAME_PREF + venueId);
	}

	/**
	 * Every venue with a check-in time, latest first.
	 */
	public static List<CheckinHistoryItem> getLocalCheckinHistory(Context context) {
		List<CheckinHistoryItem> history = new ArrayList<CheckinHistoryItem>();
		for (Map.Entry<String, ?> entry : getDataPreferences(context).getAll().entrySet()) {
			if (entry.getKey().startsWith(TIME_PREF)) {
				FsVenue venue = new FsVenue();
				venue.setVenueId(entry.getKey().substring(TIME_PREF.length()));
				venue.setVenueName(getSavedVenueName(context, venue.getVenueId()));
				Time time = new Time();
				time.set((Long) entry.getValue());
				CheckinHistoryItem item = new CheckinHistoryItem();
				item.setFsVenue(venue);
				item.setLastCheckinTime(time);
				history.add(item);
			}
		}
		Collections.sort(history);
		return history;
	}

	public static long getDifferenceInMinutesToNow(Time time) {
		return (System.currentTimeMillis() - time.toMillis(false)) / DateUtils.MINUTE_IN_MILLIS;
	}

	/**
	 * With settings_clear_cooldowns_on_check_in, forgets the other venues' check-in times.
	 */
	public static void clearCooldownsIfNeeded(Context context, String venueId) {
		if (!getScreenPreferenceBoolean(context, R.string.settings_clear_cooldowns_on_check_in))
			return;
		SharedPreferences.Editor editor = getDataPreferences(context).edit();
		for (String key : getDataPreferences(context).getAll().keySet()) {
			if (key.startsWith(TIME_PREF) && !key.equals(getTimePref(venueId)))
				editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Null when the check-in may go ahead. Otherwise an error result: the cooldown of this venue is
	 * still running, or the account's last check-in is this venue and duplicates are not allowed.
	 */
	public static void getNullIfCanDoCheckin(final Context context, final String venueId, int cooldownMinutes,
			boolean allowDuplicates, final Action<HttpResult> callback) {
		long lastCheckin = getPreferenceLong(context, getTimePref(venueId));
		if (lastCheckin > 0) {
			Time time = new Time();
			time.set(lastCheckin);
			long minutes = getDifferenceInMinutesToNow(time);
			if (minutes < cooldownMinutes) {
				callback.run(new HttpResult("Check-in at " + getSavedVenueName(context, venueId) + " prevented: last check-in "
						+ minutes + " minutes ago, cooldown is " + cooldownMinutes + " minutes.", R.string.settings_notification_cooldown));
				return;
			}
		}
		if (allowDuplicates) {
			callback.run(null);
			return;
		}
		notify(context, "Checking for duplicate check-in...", R.string.settings_notification_check_duplicate);
		getLastCheckinHttpResult(context, new Action<HttpResult>() {
			@Override
			public void run(HttpResult result) {
				String lastVenueName = null;
				if (result != null && result.isSuccess()) {
					try {
						JSONObject venue = new JSONObject(result.getResult()).getJSONObject("response").getJSONObject("checkins")
								.getJSONArray("items").getJSONObject(0).getJSONObject("venue");
						if (venueId.equals(venue.getString("id")))
							lastVenueName = venue.getString("name");
					} catch (Exception e) {
						// no last check-in
					}
				}
				callback.run(lastVenueName == null ? null : new HttpResult("Duplicate check-in prevented: you are already checked in at "
						+ lastVenueName + ".", R.string.settings_notification_duplicate_checkin));
			}
		});
	}

	// Downloads

	/**
	 * The account's last check-in; the callback gets null when the request failed.
	 */
	public static void getLastCheckinHttpResult(Context context, Action<HttpResult> callback) {
		new LastCheckinThread(context, new UIHandler(), callback).start();
	}

	/**
	 * The raw mayorships answer; the callback runs on a worker thread.
	 */
	public static void getMayorships(Context context, Action<String> callback) {
		new MayorshipDownloadThread(context, callback).start();
	}

	/**
	 * The saved categories, or a download when forced or none are saved.
	 */
	public static void getCategories(Context context, boolean force, Action<FsCategories> callback) {
		String saved = getPreference(context, CATEGORIES);
		if (!force && !TextUtils.isEmpty(saved))
			callback.run(new FsCategories(saved));
		else
			new CategoriesDownloadThread(context, force, new UIHandler(), callback).start();
	}

	public static void getCheckinHistory(Context context, boolean force, Action<FsVenues> callback) {
		new Thread(new HistoryDownloadRunnable(context, force, callback, new UIHandler())).start();
	}

	/**
	 * Unless forced, at most once a day.
	 */
	public static void downloadCheckinHistory(Context context, boolean force) {
		if (force || System.currentTimeMillis() - getPreferenceLong(context, HISTORY_LAST_TIME) > DateUtils.DAY_IN_MILLIS)
			getCheckinHistory(context, force, null);
	}

	/**
	 * The history venues grouped by category.
	 */
	public static void getVenuesByCategory(Context context, Action<HashMap<FsCategory, FsVenues>> callback) {
		getCheckinHistory(context, false, new VenueHistoryCategorizer(context, new HashMap<FsCategory, FsVenues>(), callback));
	}

	/** The callbacks waiting for each image that is being downloaded. */
	private static final HashMap<String, List<Action<String>>> IMAGE_DOWNLOADS = new HashMap<String, List<Action<String>>>();

	/**
	 * Downloads the image once into the cache folder and gives its path, on the UI thread. Callers
	 * that ask while it downloads wait for that download.
	 */
	public static void getCacheImage(Context context, final String url, final Action<String> callback) {
		final File file = new File(context.getCacheDir(), url.replaceAll("[^A-Za-z0-9.]", "_"));
		if (file.exists()) {
			callback.run(file.getPath());
			return;
		}
		synchronized (IMAGE_DOWNLOADS) {
			List<Action<String>> waiting = IMAGE_DOWNLOADS.get(url);
			if (waiting != null) {
				waiting.add(callback);
				return;
			}
			IMAGE_DOWNLOADS.put(url, new ArrayList<Action<String>>(Collections.singletonList(callback)));
		}
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new HttpRequest(false).getHttpStream(url);
					if (in != null) {
						File part = new File(file.getPath() + ".part");
						Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
						in.close();
						part.renameTo(file);
					}
				} catch (Exception e) {
					// no image
				}
				final List<Action<String>> callbacks;
				synchronized (IMAGE_DOWNLOADS) {
					callbacks = IMAGE_DOWNLOADS.remove(url);
				}
				if (file.exists())
					new UIHandler().post(new Runnable() {
						@Override
						public void run() {
							for (Action<String> waiting : callbacks)
								waiting.run(file.getPath());
						}
					});
			}
		}.start();
	}

	// Location

	public static void getCurrentLocation(Context context, Action<Location> callback) {
		getCurrentLocation(context, true, callback);
	}

	/**
	 * The first network fix, or the last known location after setting_location_timeout seconds.
	 * With showNotification the wait is announced.
	 */
	public static void getCurrentLocation(Context context, boolean showNotification, Action<Location> callback) {
		if (showNotification)
			notify(context, "Getting location...", R.string.settings_notification_getting_location);
		LocationListenerWithFallbackOnLastLocation listener = new LocationListenerWithFallbackOnLastLocation();
		listener.callback = callback;
		listener.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		listener.locationProvider = LocationManager.NETWORK_PROVIDER;
		listener.fallback = new LastLocationFallbackThread(listener, context);
		listener.locationManager.requestLocationUpdates(listener.locationProvider, 0, 0, listener, Looper.getMainLooper());
		listener.fallback.start();
	}

	// Wifi

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static android.net.wifi.WifiInfo getWifiNetworkInfo(Context context) {
		return getWifiManager(context).getConnectionInfo();
	}

	public static int getSignalLevel(int rssi) {
		return WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS);
	}

	public static void scanWifiNetworks(Context context, WifiScanResultsReceiver receiver) {
		scanWifiNetworks(context, receiver, true);
	}

	/**
	 * showMessage toasts that a scan started.
	 */
	public static void scanWifiNetworks(Context context, WifiScanResultsReceiver receiver, boolean showMessage) {
		if (showMessage)
			showToast(context, "Scanning Wifi networks...");
		startWifiScan(context, receiver, null);
	}

	/**
	 * noResults runs when the scan cannot start or gives no results within 30 seconds.
	 */
	public static void scanWifiNetworks(Context context, WifiScanResultsReceiver receiver, Runnable noResults) {
		startWifiScan(context, receiver, noResults);
	}

	/**
	 * Hands the next scan results to the receiver. With settings_enable_wifi_on_scans, wifi is
	 * switched on for the scan and off again afterwards.
	 */
	private static void startWifiScan(final Context context, final WifiScanResultsReceiver receiver, final Runnable noResults) {
		final WifiManager wifi = getWifiManager(context);
		final Context appContext = context.getApplicationContext();
		final boolean switchedOn = !wifi.isWifiEnabled() && getScreenPreferenceBoolean(context, R.string.settings_enable_wifi_on_scans);
		if (switchedOn)
			wifi.setWifiEnabled(true);
		final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				appContext.unregisterReceiver(this);
				if (switchedOn)
					wifi.setWifiEnabled(false);
				receiver.run(context, wifi.getScanResults());
			}
		};
		appContext.registerReceiver(resultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		boolean started = wifi.startScan();
		if (noResults == null)
			return;
		Runnable giveUp = new Runnable() {
			@Override
			public void run() {
				try {
					appContext.unregisterReceiver(resultsReceiver);
				} catch (IllegalArgumentException e) {
					// the results came
					return;
				}
				noResults.run();
			}
		};
		if (started)
			new Handler(Looper.getMainLooper()).postDelayed(giveUp, 30000);
		else
			giveUp.run();
	}

	public static boolean isWifiScanningEnabled(Context context) {
		return getPreferenceBoolean(context, WIFI_SCANS_SETTING);
	}

	/**
	 * Switches Wifi Near scans, reschedules them and updates the widgets.
	 */
	public static void setWifiScanningEnabled(Context context, boolean enabled) {
		setPreference(context, WIFI_SCANS_SETTING, enabled);
		scheduleWifiScan(context);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int id : manager.getAppWidgetIds(new ComponentName(context, SettingsWidget.class)))
			SettingsWidget.updateAppWidget(context, manager, id);
	}

	/**
	 * While scanning is on, sets the ServiceScanWifi alarm to the smallest interval (minutes) of
	 * the enabled near venues, keeping an earlier one already set; otherwise cancels it.
	 */
	public static void scheduleWifiScan(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent scan = PendingIntent.getService(context, 0, new Intent(context, ServiceScanWifi.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int interval = 0;
		for (WifiVenue venue : WifiVenues.getConfiguredWifiVenues(context)) {
			if (venue.isEnabled() && venue.isNear() && (interval == 0 || venue.getCheckInterval() < interval))
				interval = venue.getCheckInterval();
		}
		if (interval == 0 || !isWifiScanningEnabled(context)) {
			alarmManager.cancel(scan);
			setPreference(context, NEXT_WIFI_SCAN, 0L);
			return;
		}
		long now = System.currentTimeMillis();
		long latest = now + Math.max(interval, MINIMUM_WIFI_SCAN_INTERVAL) * DateUtils.MINUTE_IN_MILLIS;
		long next = getPreferenceLong(context, NEXT_WIFI_SCAN);
		if (next <= now || next > latest)
			next = latest;
		alarmManager.set(AlarmManager.RTC_WAKEUP, next, scan);
		setPreference(context, NEXT_WIFI_SCAN, next);
	}

	public static boolean isNextAlarmInTheFuture(Context context) {
		return getPreferenceLong(context, NEXT_WIFI_SCAN) > System.currentTimeMillis();
	}

	public static String getNextWifiScanMessage(Context context) {
		long next = getPreferenceLong(context, NEXT_WIFI_SCAN);
		if (next <= System.currentTimeMillis())
			return "No Wifi scan scheduled.";
		return "Next Wifi scan at " + DateFormat.getTimeFormat(context).format(new Date(next)) + " (in "
				+ ((next - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS + 1) + " minutes).";
	}

	/**
	 * Broadcasts the intent after the given milliseconds.
	 */
	public static void setAlarm(Context context, Intent intent, int millis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * The settings Tasker and the widget can switch, keyed as IntentChooseSettingsTasker names them.
	 */
	public static HashMap<String, Object> getSettingsMap(final Context context) {
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put(context.getString(R.string.settings_tasker_wifi_near), new GetterAndSetter(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return isWifiScanningEnabled(context);
			}
		}, new Action<Boolean>() {
			@Override
			public void run(Boolean enabled) {
				setWifiScanningEnabled(context, enabled);
			}
		}, "Wifi Near"));
		return settings;
	}

	/**
	 * With settings_auto_backup, exports the settings file.
	 */
	public static void backupSettings(Context context) {
		if (!getScreenPreferenceBoolean(context, R.string.settings_auto_backup))
			return;
		try {
			new SettingsManager(context, ActivityImportExportSettings.getScreenSettings(context)).exportSettingsPersistent();
		} catch (Exception e) {
			ServiceCheckin.notifyException(context, e);
		}
	}

	// Notifications and toasts

	public static void notify(Context context, String text) {
		notify(context, text, null);
	}

	public static void notify(Context context, String text, Integer preference) {
		notify(context, text, preference, new Intent(context, ActivityMain.class));
	}

	/**
	 * preference is the notification's setting (null: always shown). It is the notification id,
	 * picks the icon from ActivityPreferences.iconPreferencesCorrespondence and the sound from its
	 * "_sound" setting.
	 */
	public static void notify(Context context, String text, Integer preference, Intent intent) {
		if (preference != null && !getScreenPreferenceBoolean(context, preference, true))
			return;
		// Icon setting "1" is the app icon, "2" the event's plain icon, otherwise the coloured one.
		String iconSetting = getScreenPreference(context, R.string.settings_notification_icon);
		String icon = ActivityPreferences.iconPreferencesCorrespondence.get(preference);
		if (icon == null)
			icon = "notification";
		String color = getScreenPreference(context, R.string.settings_notification_icon_color);
		if (!"2".equals(iconSetting) && color != null)
			icon += "_" + color;
		int iconId = "1".equals(iconSetting) ? R.drawable.icon : getResourceId(R.drawable.class, icon, R.drawable.notification);
		String sound = null;
		if (preference != null) {
			int soundKey = getResourceId(R.string.class, context.getResources().getResourceEntryName(preference) + "_sound", 0);
			sound = soundKey == 0 ? null : getScreenPreference(context, soundKey);
		}
		Uri soundUri = TextUtils.isEmpty(sound) ? null : Uri.parse(sound);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound is fixed, so each sound has its own channel.
			String channelId = "fsintents" + (soundUri == null ? "" : soundUri.hashCode());
			NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context).setSound(soundUri);
		}
		int id = preference == null ? 0 : preference;
		builder.setSmallIcon(iconId)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}

	/**
	 * The id of the resource named name in one of the R classes, or defaultId.
	 */
	private static int getResourceId(Class<?> type, String name, int defaultId) {
		try {
			return type.getField(name).getInt(null);
		} catch (Exception e) {
			return defaultId;
		}
	}

	/**
	 * Shown on the main thread, whichever thread calls.
	 */
	public static void showToast(final Context context, final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new UIHandler().post(show);
	}

	public static void showToast(Context context, int text) {
		showToast(context, context.getString(text));
	}

	/**
	 * Calls c with attempt 0, 1, ... until it returns, at most nrRetries times, waiting
	 * millisBetween after each failure. The last failure is thrown.
	 */
	public static <T> T tryToRun(Callable<Integer, T> c, int nrRetries, int millisBetween) throws Exception {
		for (int attempt = 0;; attempt++) {
			try {
				return c.call(attempt);
			} catch (Exception e) {
				if (attempt + 1 >= nrRetries)
					throw e;
				Thread.sleep(millisBetween);
			}
		}
	}
}
