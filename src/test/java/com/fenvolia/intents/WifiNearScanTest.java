package com.fenvolia.intents;

import static com.fenvolia.intents.WifiCheckinsTest.CAFE;
import static com.fenvolia.intents.WifiCheckinsTest.app;
import static com.fenvolia.intents.WifiCheckinsTest.checkins;
import static com.fenvolia.intents.WifiCheckinsTest.idle;
import static com.fenvolia.intents.WifiCheckinsTest.open;
import static com.fenvolia.intents.WifiCheckinsTest.runCheckin;
import static com.fenvolia.intents.WifiCheckinsTest.scan;
import static com.fenvolia.intents.WifiCheckinsTest.venue;
import static com.fenvolia.intents.WifiCheckinsTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvolia.common.LockManager;
import com.fenvolia.intents.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Wifi Near scans (the scan alarm, ServiceScanWifi, delayed check-ins through ServiceDelayedCheckin). */
@RunWith(RobolectricTestRunner.class)
public class WifiNearScanTest {
	static final String NEAR = "aa:00:00:00:00:02";

	@Before
	public void setUp() {
		new WifiCheckinsTest().setUp();
		ShadowWifiManager.setSignalLevelInPercent(0.6f);
	}

	@After
	public void tearDown() {
		new WifiCheckinsTest().tearDown();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm that starts (or broadcasts to) this class, or null. */
	private static ScheduledAlarm alarm(Class<?> target) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
				return alarm;
		return null;
	}

	private static long minutesTo(ScheduledAlarm alarm) {
		return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0);
	}

	/** Fires the alarm; the service that it (or its receiver) started. */
	private static Intent fire(ScheduledAlarm alarm) {
		while (shadowOf(app()).getNextStartedService() != null) ;
		alarms().fireAlarm(alarm);
		idle();
		return shadowOf(app()).getNextStartedService();
	}

	/** Runs the scan service; the check-ins it started. */
	private static List<Intent> runScan(Intent start) {
		Robolectric.buildService(ServiceScanWifi.class, start).create().startCommand(0, 1);
		idle();
		return checkins();
	}

	private static List<Intent> runScan() {
		return runScan(new Intent(app(), ServiceScanWifi.class));
	}

	/** With scanning on, the alarm (told on the wifi screen) starts the scan, which checks in at once (delay 0) at the near venue. */
	@Test
	public void alarmStartsScanThatChecksInAtNearVenue() throws Exception {
		ActivityFsIntents.setScreenPreference(app(), R.string.settings_delay_time, 0);
		venue(CAFE, "Cafe", NEAR, false, true).setMinSignalLevel(5);
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		TextView next = open(ActivityWifiCheckins.class, null).findViewById(R.id.textViewNextWifiScan);
		assertTrue(next.getText().toString(), next.getText().toString().endsWith("(in 10 minutes)."));
		ScheduledAlarm alarm = alarm(ServiceScanWifi.class);
		assertEquals(10, minutesTo(alarm));
		wifi(null, null, scan("Shop", "aa:00:00:00:00:04"), scan("Cafe", NEAR));
		List<Intent> checkins = runScan(fire(alarm));
		assertEquals(1, checkins.size());
		runCheckin(checkins.get(0), CAFE);
	}

	/** After the delay ServiceDelayedCheckin checks in only if the network is still in range; it releases the CPU lock and stops. */
	@Test
	public void delayedCheckinOnlyWhenStillInRange() throws Exception {
		venue(CAFE, "Cafe", NEAR, false, true);
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		wifi(null, null, scan("Cafe", NEAR));
		assertEquals(0, runScan().size());
		assertEquals(3, minutesTo(alarm(BroadcastReceiverDelayedCheckin.class)));
		wifi(null, null, scan("Shop", "aa:00:00:00:00:04"));
		assertEquals(0, runDelayed().size());
		wifi(null, null, scan("Cafe", NEAR));
		runScan();
		List<Intent> checkins = runDelayed();
		assertEquals(1, checkins.size());
		runCheckin(checkins.get(0), CAFE);
	}

	/** Fires the delayed check-in's alarm and runs the service its receiver starts; the check-ins it started. */
	private static List<Intent> runDelayed() throws Exception {
		Intent start = fire(alarm(BroadcastReceiverDelayedCheckin.class));
		Field field = LockManager.class.getDeclaredField("cpuWakeLock");
		field.setAccessible(true);
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
		assertTrue(lock.isHeld());
		ServiceDelayedCheckin service = Robolectric.buildService(ServiceDelayedCheckin.class, start).create().startCommand(0, 1).get();
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(lock.isHeld());
		return checkins();
	}

	/** The alarm follows the smallest interval of enabled near venues while scanning is on; switched off it is gone. */
	@Test
	public void scheduleFollowsNearVenuesAndScanSwitch() {
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		venue(CAFE, "Cafe", NEAR, false, false).setCheckInterval(5);
		venue(CAFE, "Cafe", NEAR, false, true).setEnabled(false);
		ActivityWifiCheckins screen = open(ActivityWifiCheckins.class, null);
		TextView next = screen.findViewById(R.id.textViewNextWifiScan);
		assertEquals("No Wifi scans: no \"Wifi Near\" venues configured.", next.getText().toString());
		assertNull(alarm(ServiceScanWifi.class));
		venue(CAFE, "Cafe", NEAR, false, true).setCheckInterval(30);
		venue(CAFE, "Cafe", NEAR, false, true).setCheckInterval(15);
		ActivityFsIntents.scheduleWifiScan(app());
		assertEquals(15, minutesTo(alarm(ServiceScanWifi.class)));

		((ToggleButton) screen.findViewById(R.id.toggleButtonWifiScans)).setChecked(false);
		WifiCheckinsTest.clickOk();
		assertFalse(ActivityFsIntents.isWifiScanningEnabled(app()));
		assertNull(alarm(ServiceScanWifi.class));
		assertEquals(View.GONE, next.getVisibility());
	}

	/** A scan checks in once per stay, at enabled near venues whose signal reaches their level, not while scanning is off. */
	@Test
	public void scanChecksInOncePerStayAtSignalLevel() {
		ActivityFsIntents.setScreenPreference(app(), R.string.settings_delay_time, 0);
		venue(CAFE, "Cafe", NEAR, false, true).setMinSignalLevel(7);
		venue(WifiCheckinsTest.HARBOUR, "Cafe", NEAR, false, true).setEnabled(false);
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		wifi(null, null, scan("Cafe", NEAR));
		assertEquals(0, runScan().size());
		ShadowWifiManager.setSignalLevelInPercent(0.8f);
		assertEquals(1, runScan().size());
		assertEquals(0, runScan().size());
		wifi(null, null, scan("Shop", "aa:00:00:00:00:04"));
		assertEquals(0, runScan().size());
		wifi(null, null, scan("Cafe", NEAR));
		ActivityFsIntents.setWifiScanningEnabled(app(), false);
		assertEquals(0, runScan().size());
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		assertEquals(1, runScan().size());
	}

	/** A near venue still being set up (no place or check-in yet) is passed over by a scan. */
	@Test
	public void scanSkipsVenueBeingSetUp() {
		ActivityFsIntents.setScreenPreference(app(), R.string.settings_delay_time, 0);
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		wifi(null, null, scan("Cafe", NEAR));
		ActivityWifiVenue venueScreen = open(ActivityWifiVenue.class, new Intent(app(), ActivityWifiVenue.class).putExtra(ActivityWifiVenue.IS_NEW_WIFI_NEAR, true));
		Intent pick = shadowOf(venueScreen).getNextStartedActivity();
		ActivityScanWifisSelectOne selectOne = open(ActivityScanWifisSelectOne.class, pick);
		shadowOf(selectOne.getListView()).performItemClick(0);
		shadowOf(venueScreen).receiveResult(pick, Activity.RESULT_OK, shadowOf(selectOne).getResultIntent());
		assertEquals(0, runScan().size());
	}

	/** A scan hands over its results, wifi switched on for it when set; the picker closes when none come in 30 s. */
	@Test
	public void scanSwitchesWifiOnOrGivesUp() {
		wifi(null, null, scan("Cafe", NEAR));
		WifiManager manager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(false);
		ActivityFsIntents.setScreenPreference(app(), R.string.settings_enable_wifi_on_scans, true);
		final List<ScanResult> got = new ArrayList<>();
		ActivityFsIntents.scanWifiNetworks(app(), new ActivityFsIntents.WifiScanResultsReceiver() {
			@Override
			public void run(Context context, List<ScanResult> results) {
				got.addAll(results);
			}
		}, false);
		assertTrue(manager.isWifiEnabled());
		idle();
		assertFalse(manager.isWifiEnabled());
		assertEquals(NEAR, got.get(0).BSSID);

		wifi(null, null);
		ActivityScanWifisSelectOne picker = open(ActivityScanWifisSelectOne.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(picker.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(picker.isFinishing());
	}
}
