/*
 * Tests ActivityPreferences by tapping rows of its preference list, typing into text dialogs and
 * picking list entries, then checking the enabled states, the stored values, the alert dialogs,
 * the backup file and the notifications that follow. setUp clears the configured wifi venues and
 * deletes the backup file, so each test starts without either. Stored preferences persist across
 * open() calls within one test. Several tests rely on that to show a reopened screen rebuilding
 * its enabled states from stored values. Every helper idles the main looper after acting, so
 * handlers posted by the screen run before the next assertion.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.fenvolia.intents.ActivityFsIntents.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.SettingsManager;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.fsactions.FoursquareAction;
import com.fenvolia.intents.library.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The settings screen (ActivityPreferences). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;

	/**
	 * Configured wifi venues are reset through a static call on WifiVenues, which implies they are
	 * held across tests unless cleared; deleting the backup file lets backSavesBackup assert that
	 * none was written.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		WifiVenues.resetConfiguredVenues();
		new File(SettingsManager.file).delete();
	}

	/** Back from the settings exports them when automatic backup is on, and not when it is off. */
	@Test
	public void backSavesBackup() throws Exception {
		// From a fresh state the first tap leaves automatic backup off, so leaving the screen must
		// not create the backup file; the reopened screen reads that stored value, so its tap
		// turns backup back on.
		ActivityPreferences activity = open();
		click(activity, pref(activity, R.string.settings_auto_backup));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(new File(SettingsManager.file).exists());

		activity = open();
		click(activity, pref(activity, R.string.settings_auto_backup));
		type(activity, (EditTextPreference) pref(activity, R.string.settings_shout), "On my way");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// The backup is a JSON object keyed by preference key with string values, so even the
		// checkbox is stored as the string "true".
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(SettingsManager.file).toPath()), "UTF-8"));
		assertEquals("On my way", saved.getString(app.getString(R.string.settings_shout)));
		assertEquals("true", saved.getString(app.getString(R.string.settings_auto_backup)));
	}

	/** The Wifi Near delay stays below the smallest near interval; a smaller one is kept, a cleared field is refused. */
	@Test
	public void delayCappedBelowNearInterval() {
		// Saves a near venue whose interval is 10 minutes, so the allowed delay is at most 10 - 1
		// = 9.
		ImportExportTest.saveNearVenue(app, 10);
		ActivityPreferences activity = open();
		EditTextPreference delay = (EditTextPreference) pref(activity, R.string.settings_delay_time);
		type(activity, delay, "5");
		assertEquals(5, getScreenPreferenceInt(app, R.string.settings_delay_time));
		// 30 exceeds the limit, so the field and the stored value both become 9 and an alert
		// explains the cap.
		type(activity, delay, "30");
		assertEquals("9", delay.getText());
		assertEquals(9, getScreenPreferenceInt(app, R.string.settings_delay_time));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("interval which is 10 minutes") && message.contains("Setting to 9 minutes"));
		// An empty field is rejected, and the stored delay stays at the last accepted 9.
		type(activity, delay, "");
		assertEquals(9, getScreenPreferenceInt(app, R.string.settings_delay_time));
	}

	/** Facebook and Twitter sharing follow the check-in service's sharing switch. */
	@Test
	public void shareOptionsFollowServiceSharing() {
		setScreenPreference(app, R.string.settings_fb, true);
		setScreenPreference(app, R.string.settings_tw, true);
		ActivityPreferences activity = open();
		CheckBoxPreference fs = (CheckBoxPreference) pref(activity, R.string.settings_fs);
		CheckBoxPreference fb = (CheckBoxPreference) pref(activity, R.string.settings_fb);
		CheckBoxPreference tw = (CheckBoxPreference) pref(activity, R.string.settings_tw);
		assertTrue(fs.isChecked() && fb.isChecked() && fb.isEnabled() && tw.isChecked() && tw.isEnabled());
		// Unchecking service sharing both unchecks and disables the two share options, and also
		// writes false for them, as the stored reads below show.
		click(activity, fs);
		assertFalse(fb.isChecked() || fb.isEnabled() || tw.isChecked() || tw.isEnabled());
		assertFalse(getScreenPreferenceBoolean(app, R.string.settings_fb, true) || getScreenPreferenceBoolean(app, R.string.settings_tw, true));
		// Rechecking only enables the options again; their earlier checked state is not restored.
		click(activity, fs);
		assertTrue(fb.isEnabled() && tw.isEnabled());
		assertFalse(fb.isChecked() || tw.isChecked());

		// Leaves service sharing off so the reopened screen must derive the disabled options from
		// stored values alone.
		click(activity, fs);
		activity = open();
		assertFalse(pref(activity, R.string.settings_fb).isEnabled() || pref(activity, R.string.settings_tw).isEnabled());
	}

	/** Text colour is editable only without old colours; icon colour not with the app icon. */
	@Test
	public void notificationColoursFollowTheirSwitches() {
		ActivityPreferences activity = open();
		Preference textColor = pref(activity, R.string.settings_notification_text_color);
		Preference iconColor = pref(activity, R.string.settings_notification_icon_color);
		assertTrue(textColor.isEnabled() && iconColor.isEnabled());
		click(activity, pref(activity, R.string.settings_notification_old_notification_colors));
		assertFalse(textColor.isEnabled());
		ListPreference icon = (ListPreference) pref(activity, R.string.settings_notification_icon);
		// Picking entry 1 stores "1" and disables the icon colour; entry 2 enables it again.
		choose(activity, icon, 1);
		assertEquals("1", getScreenPreference(app, R.string.settings_notification_icon));
		assertFalse(iconColor.isEnabled());
		choose(activity, icon, 2);
		assertTrue(iconColor.isEnabled());
		// Sets entry 1 again, with old colours still on, so the reopened screen must disable both
		// colour rows from stored values.
		choose(activity, icon, 1);
		activity = open();
		assertFalse(pref(activity, R.string.settings_notification_text_color).isEnabled() || pref(activity, R.string.settings_notification_icon_color).isEnabled());
	}

	/** The test notification shows a phrase, or a sentence about the last venue. */
	@Test
	public void testNotificationNamesLastVenue() {
		ActivityPreferences activity = open();
		clickUntilNotified(activity, "Why haven't you checked in with FsIntents yet? What are you waiting for??");
		FsVenue venue = new FsVenue();
		venue.setVenueId("52f0a1b2c3d4e5f601000001");
		venue.setVenueName("Corner Cafe");
		// Storing the venue's name and then its id as the last venue is what lets the test
		// notification name the venue.
		saveVenueName(app, venue);
		setPreference(app, FoursquareAction.LAST_VENUE_ID, venue.getVenueId());
		clickUntilNotified(activity, "I hope you enjoyed your stay at Corner Cafe.");
	}

	private static ActivityPreferences open() {
		ActivityPreferences activity = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		// Lets work the screen posted during creation run, so preference states are settled before
		// the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Preference pref(ActivityPreferences activity, int key) {
		return activity.findPreference(activity.getString(key));
	}

	/** Taps the preference's row in the screen's list. */
	private static void click(ActivityPreferences activity, Preference preference) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity against the adapter's items, so the row found is the
			// preference's actual position in the list.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row in the list holds the preference.
		fail("No row for " + preference.getKey());
	}

	/** Opens the text preference's dialog, types and presses OK. */
	private static void type(ActivityPreferences activity, EditTextPreference preference, String text) {
		click(activity, preference);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the list preference's dialog and picks the entry. */
	private static void choose(ActivityPreferences activity, ListPreference preference, int index) {
		click(activity, preference);
		// Choosing an item commits that entry as the preference's value.
		shadowOf((AlertDialog) preference.getDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickUntilNotified(ActivityPreferences activity, String expected) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Preference test = pref(activity, R.string.settings_test_notification);
		// The notification text can differ between taps, so it taps up to 400 times until the
		// expected text appears, and fails on any tap whose text is the literal "last".
		for (int i = 0; i < 400; i++) {
			click(activity, test);
			Notification notification = shadowOf(manager).getNotification(0);
			String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			assertFalse(text.equals("last"));
			if (text.equals(expected))
				return;
		}
		fail("Never notified: " + expected);
	}
}
