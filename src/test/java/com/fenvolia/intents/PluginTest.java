package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.ListView;


import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The check-in plug-in (and shortcut) and the settings plug-in, edited and fired. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String PIZZA = "52f0a1b2c3d4e5f601000005";
	private Application app;

	@Before
	public void setUp() {
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		// The app's clock starts at the epoch here; a device's shows the date, which check-in times need.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Edit the check-in plug-in (venue, then shout and sharing), fire its bundle, check in there. */
	@Test
	public void checkinPluginEditedAndFiredChecksIn() throws Exception {
		Intent result = pickVenueAndSettings(new Intent(EDIT));
		assertEquals("Napoli Pizza", result.getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));
		Intent fire = new Intent(FIRE).setClass(app, BroadcastReceiverFsIntents.class).putExtras(result);
		app.sendBroadcast(fire);
		shadowOf(app.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServiceCheckin.class.getName(), service.getComponent().getClassName());
		String log = runServiceUntilCheckin(service);
		assertTrue(log, log.contains("\"venueId\":\"" + PIZZA + "\""));
		assertTrue(log, log.contains("\"shout\":\"Pizza time!\""));
		assertTrue(log, log.contains("\"broadcast\":\"public,facebook\""));
		assertTrue(latestNotification(), latestNotification().startsWith("Checked in at Napoli Pizza. You scored"));

		// Fired again, the typed cooldown of the bundle holds it back before any request.
		app.sendBroadcast(fire);
		shadowOf(app.getMainLooper()).idle();
		Robolectric.buildService(ServiceCheckin.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
		String cooldown = notification(R.string.settings_notification_cooldown);
		assertTrue(cooldown, cooldown.endsWith("cooldown is 45 minutes."));
		assertEquals(1, ApiStubServer.countRequests("POST", "/v2/checkins/add"));
	}

	/** As CREATE_SHORTCUT it returns a shortcut named after the venue that opens a check-in there. */
	@Test
	public void shortcutOpensCheckinAtVenue() throws Exception {
		Intent result = pickVenueAndSettings(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		assertEquals("Napoli Pizza", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Activity checkin = Robolectric.buildActivity(ActivityCheckin.class, shortcut).setup().get();
		assertTrue(checkin.isFinishing());
		String log = runServiceUntilCheckin(shadowOf(app).getNextStartedService());
		assertTrue(log, log.contains("\"venueId\":\"" + PIZZA + "\""));
		assertTrue(log, log.contains("\"shout\":\"Pizza time!\""));
	}

	/** A cancelled venue search closes the edit screen without a result; a typed label becomes the blurb. */
	@Test
	public void cancelClosesAndLabelNamesThePlugin() {
		Activity edit = Robolectric.buildActivity(CreateShortcutActivity.class, new Intent(EDIT)).setup().get();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

		edit = Robolectric.buildActivity(CreateShortcutActivity.class, new Intent(EDIT)).setup().get();
		Intent search = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(search, Activity.RESULT_OK, venueResult());
		Intent single = shadowOf(edit).getNextStartedActivityForResult().intent;
		Activity prefs = Robolectric.buildActivity(ActivityPreferencesSingle.class, single).setup().get();
		typeIn(prefs, 0, "Lunch");
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(edit).receiveResult(single, Activity.RESULT_OK, null);
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals("Lunch", result.getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));
		assertEquals(PIZZA, result.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE).getString(ActivityFsIntents.VENUE_ID));
	}

	/** The settings plug-in returns "Wifi Near: Off"; firing it turns scanning off and toasts. */
	@Test
	public void settingsPluginTurnsWifiNearOff() {
		ActivityFsIntents.setWifiScanningEnabled(app, true);
		ActivityChooseSettingsTasker edit = Robolectric.buildActivity(ActivityChooseSettingsTasker.class, new Intent(EDIT)).setup().get();
		((ListPreference) edit.findPreference(app.getString(R.string.settings_tasker_wifi_near))).setValue("2");
		edit.onBackPressed();
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals("Wifi Near: Off", result.getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));
		fire(result.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE));
		assertFalse(ActivityFsIntents.isWifiScanningEnabled(app));
		assertEquals("Wifi Near: off", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The edit screen shows the stored choice; "1" turns on, "3" toggles, "0" leaves scanning
	 * unchanged without a toast.
	 */
	@Test
	public void settingsPluginValues() {
		Intent stored = new Intent(EDIT).putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, wifiNear("3"));
		ActivityChooseSettingsTasker edit = Robolectric.buildActivity(ActivityChooseSettingsTasker.class, stored).setup().get();
		edit.onBackPressed();
		assertEquals("Wifi Near: Toggle", shadowOf(edit).getResultIntent().getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));

		fire(wifiNear("1"));
		assertTrue(ActivityFsIntents.isWifiScanningEnabled(app));
		assertEquals("Wifi Near: on", ShadowToast.getTextOfLatestToast());
		fire(wifiNear("3"));
		assertFalse(ActivityFsIntents.isWifiScanningEnabled(app));
		assertEquals("Wifi Near: off", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		fire(wifiNear("0"));
		assertFalse(ActivityFsIntents.isWifiScanningEnabled(app));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs the edit activity started with the given intent: the venue search's answer (Napoli
	 * Pizza), then the per-check-in screen where the user shares publicly and on Facebook and types a
	 * shout and a cooldown of 45 minutes. Returns the activity's result.
	 */
	private Intent pickVenueAndSettings(Intent start) {
		Activity edit = Robolectric.buildActivity(CreateShortcutActivity.class, start).setup().get();
		Intent search = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(ActivityVenueSearch.class.getName(), search.getComponent().getClassName());
		shadowOf(edit).receiveResult(search, Activity.RESULT_OK, venueResult());
		Intent single = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(ActivityPreferencesSingle.class.getName(), single.getComponent().getClassName());
		Activity prefs = Robolectric.buildActivity(ActivityPreferencesSingle.class, single).setup().get();
		assertEquals("Napoli Pizza", prefs.getTitle().toString());
		ListView list = ((android.preference.PreferenceActivity) prefs).getListView();
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		typeIn(prefs, 4, "Pizza time!");
		typeIn(prefs, 5, "45");
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(prefs.isFinishing());
		shadowOf(edit).receiveResult(single, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}

	/** The venue search's answer for a tap on Napoli Pizza. */
	private static Intent venueResult() {
		Bundle bundle = new Bundle();
		bundle.putString(ActivityFsIntents.VENUE_ID, PIZZA);
		return new Intent().putExtra(IntentTaskerPlugin.EXTRA_BLURB, "Napoli Pizza").putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle);
	}

	/** Taps the text preference at position and types text in its dialog. */
	private static void typeIn(Activity prefs, int position, String text) {
		((android.preference.PreferenceActivity) prefs).getListView().performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditTextPreference preference = (EditTextPreference) ((android.preference.PreferenceActivity) prefs).getListView().getItemAtPosition(position);
		preference.getEditText().setText(text);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(prefs.getMainLooper()).idle();
	}

	/**
	 * Runs the service with its intent, hands it a location, and waits (bounded) until the
	 * stand-in got the check-in and the service is done. Returns the stand-in's request log.
	 */
	private String runServiceUntilCheckin(Intent service) throws Exception {
		Robolectric.buildService(ServiceCheckin.class, service).create().startCommand(0, 1);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.3691);
		here.setLongitude(4.8974);
		here.setAccuracy(20);
		for (int i = 0; i < 300 && !latestNotification().startsWith("Checked in"); i++) {
			shadowOf(locationManager).simulateLocation(here);
			shadowOf(app.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(1, ApiStubServer.countRequests("POST", "/v2/checkins/add"));
		return ApiStubServer.requests();
	}

	private String latestNotification() {
		return notification(R.string.settings_notification_checkin);
	}

	private String notification(int kind) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(kind);
		return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private Bundle wifiNear(String value) {
		Bundle bundle = new Bundle();
		bundle.putString(app.getString(R.string.settings_tasker_wifi_near), value);
		return bundle;
	}

	/** Sends the plug-in host's FIRE_SETTING broadcast with the bundle. */
	private void fire(Bundle bundle) {
		app.sendBroadcast(new Intent(FIRE).setClass(app, BroadcastReceiverFsIntents.class).putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle));
		shadowOf(app.getMainLooper()).idle();
	}
}
