/*
 * Checks ActivityImportExportSettings and SettingsManager. Export writes the chosen settings and
 * wifi venues to SettingsManager.file, import reads them back, and delete removes the file. Each
 * test starts with the token saved, the configured wifi venues reset and no settings file. The
 * open helper waits until the screen's history list is filled from the stub server. The press
 * helper clears all notifications, clicks a button, and polls notification id 0 for the result
 * message. A tap on a history row broadcasts a launcher shortcut, optionally with a label typed
 * into a dialog.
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
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.SettingsManager;
import com.fenvolia.intents.entities.WifiInfo;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Import/export of the settings and venue shortcuts (ActivityImportExportSettings). */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
	/**
	 * The stub server names this venue "Canal Coworking".
	 */
	private static final String CANAL = "52f0a1b2c3d4e5f601000003";
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		// Clears wifi venues held by WifiVenues, so venues from earlier tests don't leak into this
		// one.
		WifiVenues.resetConfiguredVenues();
		// The result is ignored because the file may not exist yet.
		new File(SettingsManager.file).delete();
	}

	/** Exported settings, changed, then imported, are back as exported (wifi venues and Wifi Near too). */
	@Test
	public void exportThenImportRestoresSettings() throws Exception {
		// Each value differs from the one set after export, so the asserts can tell a restored
		// value from an unchanged one.
		setScreenPreference(app, app.getString(R.string.settings_shout), "Exported shout");
		setScreenPreference(app, R.string.settings_fb, true);
		setScreenPreference(app, R.string.setting_auto_refresh_venue_select_interval, 7);
		saveNearVenue(app, 15);
		setPreference(app, WIFI_SCANS_SETTING, true);

		ActivityImportExportSettings activity = open();
		// Export reports success with the file path appended.
		press(activity, R.id.buttonExport, "Exporting settings complete. Settings saved in " + SettingsManager.file);

		setScreenPreference(app, app.getString(R.string.settings_shout), "Changed");
		setScreenPreference(app, R.string.settings_fb, false);
		setScreenPreference(app, R.string.setting_auto_refresh_venue_select_interval, 2);
		// The saved wifi venues are emptied, and the configured venues are reset as well, so the
		// next read sees the empty setting.
		setPreference(app, WifiVenues.PREF_WIFI_VENUES, "");
		setPreference(app, WIFI_SCANS_SETTING, false);
		WifiVenues.resetConfiguredVenues();
		// Confirms nothing is left to import by accident before the import runs.
		assertTrue(WifiVenues.getConfiguredWifiVenues(app).isEmpty());

		press(activity, R.id.buttonImport, "Importing settings complete.");
		assertEquals("Exported shout", getScreenPreference(app, R.string.settings_shout));
		assertTrue(getScreenPreferenceBoolean(app, R.string.settings_fb));
		assertEquals(7, getScreenPreferenceInt(app, R.string.setting_auto_refresh_venue_select_interval));
		assertTrue(isWifiScanningEnabled(app));
		WifiVenues imported = WifiVenues.getConfiguredWifiVenues(app);
		assertEquals(1, imported.size());
		assertEquals(CANAL, imported.get(0).getFsVenue().getVenueId());
		assertTrue(imported.get(0).isNear());
		// 15 is the interval saveNearVenue stored before export.
		assertEquals(15, imported.get(0).getCheckInterval());
	}

	/** A number kept with the app's own data (not a screen setting) is exported with its value and imported back. */
	@Test
	public void dataNumberSettingRoundTrips() throws Exception {
		List<SettingsManager.Setting> settings = new ArrayList<>();
		// The value is stored with setPreference, in the app's own data, and not as a screen
		// setting.
		settings.add(new SettingsManager.Setting(app, "dataNumber", SettingsManager.Setting.INT_TYPE));
		setPreference(app, "dataNumber", 42);
		SettingsManager manager = new SettingsManager(app, settings);
		// exportSettingsPersistent writes the file that importSettings reads below, so 42 must
		// replace the 1 set in between.
		manager.exportSettingsPersistent();
		setPreference(app, "dataNumber", 1);
		manager.importSettings();
		assertEquals(42, getPreferenceInt(app, "dataNumber"));
	}

	/** Delete removes the file; importing then says it failed and names the file. */
	@Test
	public void importWithoutFileFails() throws Exception {
		// An export is needed first so there is a file for delete to remove.
		ActivityImportExportSettings activity = open();
		press(activity, R.id.buttonExport, "Exporting settings complete.");
		assertTrue(new File(SettingsManager.file).exists());
		activity.findViewById(R.id.buttonDelete).performClick();
		// Polls up to 100 rounds of 100 ms until the file is gone.
		for (int i = 0; i < 100 && new File(SettingsManager.file).exists(); i++)
			Thread.sleep(100);
		assertFalse(new File(SettingsManager.file).exists());
		// A failed import must leave this value untouched.
		setScreenPreference(app, app.getString(R.string.settings_shout), "Kept");
		press(activity, R.id.buttonImport, "Importing settings failed. Check if file exists: " + SettingsManager.file);
		assertEquals("Kept", getScreenPreference(app, R.string.settings_shout));
	}

	/** A tap on a visited venue broadcasts a home-screen shortcut named after it, or with a typed label. */
	@Test
	public void historyTapInstallsShortcut() {
		ActivityImportExportSettings activity = open();
		ListView list = activity.findViewById(R.id.listViewHistory);
		// The first row is the most visited venue, with its count for the last month.
		assertEquals("Canal Coworking: 2 times visited last month",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewVenue)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is the shortcut sent by the tap.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Canal Coworking", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent checkin = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ActivityCheckin.class.getName(), checkin.getComponent().getClassName());
		assertEquals(CANAL, checkin.getData().getQueryParameter("venue"));
		assertEquals("Shortcut for Canal Coworking created.", ShadowToast.getTextOfLatestToast());

		// Remembers the broadcast count so that index sent picks out the broadcast from the second
		// tap.
		int sent = broadcasts.size();
		// With manual labels on, a tap opens a dialog asking for the shortcut label.
		activity.findViewById(R.id.checkboxManualLabels).performClick();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Work");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts = shadowOf(app).getBroadcastIntents();
		// Exactly one more broadcast means the labeled shortcut was sent once.
		assertEquals(sent + 1, broadcasts.size());
		shortcut = broadcasts.get(sent);
		assertEquals("Work", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(CANAL, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData().getQueryParameter("venue"));
	}

	/** Saves a Wifi Near venue (Canal Coworking) with this scan interval. */
	static void saveNearVenue(Context context, int interval) {
		WifiInfo wifi = new WifiInfo();
		wifi.setWifiId("00:11:22:33:44:55");
		wifi.setWifiName("CanalNet");
		FsVenue fsVenue = new FsVenue();
		fsVenue.setVenueId(CANAL);
		fsVenue.setVenueName("Canal Coworking");
		// The venue list is built with the context and null, then filled by createNewWifiVenue and
		// persisted by save.
		WifiVenues venues = new WifiVenues(context, null);
		WifiVenue venue = venues.createNewWifiVenue(wifi, fsVenue, new IntentCheckinTasker(context, CANAL, true));
		venue.setNear(true);
		venue.setCheckInterval(interval);
		venues.save(context);
	}

	/** Starts the screen and waits until its history list is filled from the API. */
	private ActivityImportExportSettings open() {
		// Waits up to 100 rounds of about 100 ms, then requires at least one row.
		ActivityImportExportSettings activity = Robolectric.buildActivity(ActivityImportExportSettings.class).setup().get();
		ListView list = activity.findViewById(R.id.listViewHistory);
		for (int i = 0; i < 100 && list.getAdapter() == null; i++)
			idleAndWait();
		assertTrue("history list not filled", list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return activity;
	}

	/** Presses the button and waits for the notice that starts with expected. */
	private void press(ActivityImportExportSettings activity, int button, String expected) {
		// Clearing notifications first keeps an earlier message from being read as this button's
		// result.
		notifications.cancelAll();
		activity.findViewById(button).performClick();
		String text = null;
		for (int i = 0; i < 100; i++) {
			// The screen posts its messages under notification id 0.
			Notification notification = shadowOf(notifications).getNotification(0);
			text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			if (text != null)
				break;
			idleAndWait();
		}
		// A prefix match lets callers leave out the file path that some messages append.
		assertTrue(String.valueOf(text), text != null && text.startsWith(expected));
	}

	private static void idleAndWait() {
		// Idles the main looper first so queued work runs, then sleeps to let background threads
		// progress.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			fail();
		}
	}
}
