/*
 * Robolectric tests that drive the wifi venue screens and the wifi-connected broadcast end to end,
 * plus static helpers that WifiNearScanTest reuses. setUp puts the stub server, the static venue
 * cache, the signal level and the account token into a known state before each test. The helpers
 * then fake the host's wifi through the Android shadows, save venues straight into the cache and
 * preferences, and collect the check-in services that a screen or broadcast starts. runCheckin
 * closes each flow by running ServiceCheckin until its POST is recorded. checkins() empties the
 * started-service queue, so callers must drain it before the step whose check-ins they want to
 * count.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.WifiInfo;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wifi check-ins (wifi venues, their screens, the wifi-connected broadcast); helpers for WifiNearScanTest. */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckinsTest {
	/**
	 * Venue ids are sent as the "venue" query parameter of check-in intents and looked for in the
	 * POST bodies.
	 */
	static final String CAFE = "52f0a1b2c3d4e5f601000001";
	/** Sam Roe (TOKEN_B) is its mayor, and his last check-in is elsewhere. */
	static final String HARBOUR = "52f0a1b2c3d4e5f601000009";
	/**
	 * BSSID of the network the host is connected to in most tests; matching by BSSID compares
	 * against it.
	 */
	static final String OFFICE_BSSID = "aa:bb:cc:dd:ee:01";

	@Before
	public void setUp() {
		// start comes before reset, so the recorded requests are cleared on a running server.
		ApiStubServer.start();
		ApiStubServer.reset();
		// Clears the static venue cache so venues saved by an earlier test are not seen.
		WifiVenues.resetConfiguredVenues();
		// At full signal every network in range passes any venue's minimum signal level, unless a
		// test lowers it.
		ShadowWifiManager.setSignalLevelInPercent(1f);
		// TOKEN_A is the default account; the mayor test switches to TOKEN_B.
		ActivityFsIntents.setTokenToPreferences(app(), ApiStubServer.TOKEN_A);
	}

	/** The venue list is cached in a static field, which outlives the test. */
	@After
	public void tearDown() {
		WifiVenues.resetConfiguredVenues();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, resume and the other lifecycle steps, so menus and lists are
		// ready when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ListView list(Activity activity) {
		return activity.findViewById(R.id.listViewWifiNetworks);
	}

	/** The host's wifi: connected to ssid/bssid (null: not connected), these networks in range. */
	static void wifi(String ssid, String bssid, ScanResult... scan) {
		// A fresh WifiInfo with no SSID or BSSID is what a disconnected host reports.
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		if (bssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setBSSID(bssid);
		}
		WifiManager manager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setConnectionInfo(info);
		shadowOf(manager).setScanResults(new ArrayList<>(Arrays.asList(scan)));
		// Wifi is reported as CONNECTED exactly when a BSSID is given, so a null bssid models
		// being out of any network even while scan results are present.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, bssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED));
	}

	static ScanResult scan(String ssid, String bssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		return result;
	}

	/** A saved venue as WifiVenues.setWifiVenue makes one; check interval 10. */
	static WifiVenue venue(String venueId, String ssid, String bssid, boolean byName, boolean near) {
		FsVenue fsVenue = new FsVenue();
		fsVenue.setVenueId(venueId);
		fsVenue.setVenueName("V" + venueId);
		// The tasker intent carries the venue id; its blurb is the name the screens display.
		IntentCheckinTasker intent = new IntentCheckinTasker(app(), venueId, true);
		intent.setExtraStringBlurb("V" + venueId);
		WifiInfo info = new WifiInfo();
		info.setWifiId(bssid);
		info.setWifiName(ssid);
		// createNewWifiVenue adds the venue to the cached list, so later getConfiguredWifiVenues
		// calls see it without reloading.
		WifiVenue venue = WifiVenues.getConfiguredWifiVenues(app()).createNewWifiVenue(info, fsVenue, intent);
		venue.setCheckinByName(byName);
		venue.setNear(near);
		venue.setCheckInterval(10);
		// Saving writes the list to preferences; tests that call resetConfiguredVenues reload from
		// there.
		venue.save(app());
		return venue;
	}

	/** Takes the check-in services started so far. */
	static List<Intent> checkins() {
		List<Intent> checkins = new ArrayList<>();
		// Every started service is taken off the queue, and non-check-in ones are dropped, so a
		// second call returns only services started after the first.
		for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; )
			if (service.getComponent().getClassName().equals(ServiceCheckin.class.getName()))
				checkins.add(service);
		return checkins;
	}

	/** Runs a started check-in and waits (up to 10 s) for its POST to reach the stand-in. */
	static void runCheckin(Intent service, String venueId) throws Exception {
		// Confirms that the intent targets the expected venue before running it.
		assertEquals(venueId, service.getData().getQueryParameter("venue"));
		// No location fix: after a second the check-in goes ahead without one.
		ActivityFsIntents.setScreenPreference(app(), R.string.setting_location_timeout, 1);
		Robolectric.buildService(ServiceCheckin.class, service).create().startCommand(0, 1);
		// Polls up to 100 times at 100 ms, which gives the 10 s limit. Idling the main looper on
		// each turn lets posted callbacks in the service run.
		for (int i = 0; i < 100 && ApiStubServer.countRequests("POST", "/v2/checkins/add") == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		// The substring matches the start of the JSON field, so the POST must name this venue.
		assertTrue(ApiStubServer.requests().contains("\"venueId\":\"" + venueId));
	}

	/** Answers the venue screen's place picker and per-check-in settings. */
	static void pickPlace(Activity activity, String venueId, String name) {
		Bundle bundle = new Bundle();
		bundle.putString(ActivityFsIntents.VENUE_ID, venueId);
		// The venue screen starts the place picker first and the settings screen second;
		// getNextStartedActivity returns them in that order. The first answer carries the blurb
		// and a bundle holding the venue id.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(IntentTaskerPlugin.EXTRA_BLURB, name).putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle));
		// The settings screen is answered with OK and no data, which finishes creating the venue.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
	}

	static void clickOk() {
		// Presses the positive button of the newest alert dialog, then runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Add from the current network, pick place and settings: listed and saved; the mayor icon; connecting checks in. */
	@Test
	public void addsVenueFromCurrentNetworkAndChecksInOnConnect() throws Exception {
		// TOKEN_B's account is mayor of HARBOUR, which the mayor icon check below depends on.
		ActivityFsIntents.setTokenToPreferences(app(), ApiStubServer.TOKEN_B);
		wifi("Office", OFFICE_BSSID);
		ActivityWifiCheckins screen = open(ActivityWifiCheckins.class, null);
		// The menu item opens the venue screen for the current network; its intent is captured so
		// the result can be routed back.
		shadowOf(screen).clickMenuItem(R.id.config_add_current_wifi);
		Intent start = shadowOf(screen).getNextStartedActivity();
		ActivityWifiVenue venueScreen = open(ActivityWifiVenue.class, start);
		pickPlace(venueScreen, HARBOUR, "Harbour Office");
		String saved = ActivityFsIntents.getPreference(app(), WifiVenues.PREF_WIFI_VENUES);
		// Networks are stored as "ssid£bssid", so the saved string must hold the connected
		// network.
		assertTrue(saved, saved.contains(HARBOUR) && saved.contains("Office£" + OFFICE_BSSID));
		// Pressing back on the venue screen sets its result, which is forwarded to the list screen
		// as if the system returned it.
		venueScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(screen).receiveResult(start, shadowOf(venueScreen).getResultCode(), shadowOf(venueScreen).getResultIntent());
		assertEquals("New venue created!", ShadowToast.getTextOfLatestToast());
		// One row means the new venue reached the list adapter.
		assertEquals(1, list(screen).getCount());

		// Reopened, the screen marks the venues the account is mayor of.
		ListView rows = list(open(ActivityWifiCheckins.class, null));
		View mayor = null;
		// Up to 100 polls of 100 ms. The row view is rebuilt once the venue reports isMayor,
		// because a view made earlier would not show the icon.
		for (int i = 0; i < 100 && (mayor == null || mayor.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(100);
			idle();
			if (((WifiVenue) rows.getItemAtPosition(0)).isMayor())
				mayor = rows.getAdapter().getView(0, null, rows).findViewById(R.id.imageViewMayorship);
		}
		assertEquals(View.VISIBLE, mayor.getVisibility());

		// Connecting to Office must start exactly one check-in, for HARBOUR, whose network it is.
		List<Intent> checkins = checkinsOnConnect();
		assertEquals(1, checkins.size());
		runCheckin(checkins.get(0), HARBOUR);
	}

	/** Opened for a network (WIFI_ID extra), the screen lists a venue added from its menu. */
	@Test
	public void listsVenueAddedWhenOpenedForNetwork() {
		wifi("Office", OFFICE_BSSID);
		// The WIFI_ID extra names the network the screen is opened for; adding from the current
		// network must still list the venue.
		ActivityWifiCheckins screen = open(ActivityWifiCheckins.class,
				new Intent(app(), ActivityWifiCheckins.class).putExtra(ActivityWifiCheckins.WIFI_ID, OFFICE_BSSID));
		shadowOf(screen).clickMenuItem(R.id.config_add_current_wifi);
		Intent start = shadowOf(screen).getNextStartedActivity();
		ActivityWifiVenue venueScreen = open(ActivityWifiVenue.class, start);
		pickPlace(venueScreen, CAFE, "Corner Cafe");
		venueScreen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(screen).receiveResult(start, shadowOf(venueScreen).getResultCode(), shadowOf(venueScreen).getResultIntent());
		assertEquals("New venue created!", ShadowToast.getTextOfLatestToast());
		// The list holds only the venue just made, since setUp cleared the cache.
		assertEquals(1, list(screen).getCount());
	}

	/** Sends the wifi-connected broadcast; the check-ins it started. */
	private static List<Intent> checkinsOnConnect() {
		// Drains services started earlier so the count below covers only the broadcast.
		checkins();
		// The broadcast's NetworkInfo always says CONNECTED; which venues match comes from the
		// connection info that wifi() set.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		idle();
		return checkins();
	}

	/** A near network (strongest first) makes a near venue; networks in range and one by hand join it, saved. */
	@Test
	public void addsVenueFromNearNetworkInRangeAndByHand() {
		// At half signal the picker shows level 5 for each network, as asserted below.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		// Not connected, with three networks in range: two Cafe access points and a Shop.
		wifi(null, null, scan("Cafe", "aa:00:00:00:00:02"), scan("Cafe", "aa:00:00:00:00:03"), scan("Shop", "aa:00:00:00:00:04"));
		ActivityWifiCheckins screen = open(ActivityWifiCheckins.class, null);
		shadowOf(screen).clickMenuItem(R.id.config_add_near_wifi);
		ActivityWifiVenue venueScreen = open(ActivityWifiVenue.class, shadowOf(screen).getNextStartedActivity());
		Intent pick = shadowOf(venueScreen).getNextStartedActivity();
		// The near picker lists scan results; the first row is chosen as the venue's network.
		ActivityScanWifisSelectOne selectOne = open(ActivityScanWifisSelectOne.class, pick);
		assertEquals("Cafe, aa:00:00:00:00:02: 5", selectOne.getListAdapter().getItem(0).toString());
		shadowOf(selectOne.getListView()).performItemClick(0);
		shadowOf(venueScreen).receiveResult(pick, Activity.RESULT_OK, shadowOf(selectOne).getResultIntent());
		pickPlace(venueScreen, CAFE, "Corner Cafe");
		WifiVenue venue = WifiVenues.getConfiguredWifiVenues(app()).get(0);
		// A venue made from a near network matches by BSSID and gets interval 30, unlike the
		// helper's 10.
		assertTrue(venue.isNear() && !venue.isCheckinByName() && venue.getCheckInterval() == 30);
		// The new near venue's minimum signal level is 3.
		assertEquals(3, venue.getMinSignalLevel());

		shadowOf(venueScreen).clickMenuItem(R.id.config_add_networks_in_range);
		Intent inRange = shadowOf(venueScreen).getNextStartedActivity();
		ActivityScanWifis scanWifis = open(ActivityScanWifis.class, inRange);
		// The in-range list shows two rows although three networks are in range.
		assertEquals(2, scanWifis.getListAdapter().getCount());
		shadowOf(scanWifis.getListView()).performItemClick(0);
		// Clicking the first row and returning its result adds a second network to the venue.
		shadowOf(venueScreen).receiveResult(inRange, Activity.RESULT_OK, shadowOf(scanWifis).getResultIntent());

		shadowOf(venueScreen).clickMenuItem(R.id.config_add_manual_network);
		Dialog manual = ShadowDialog.getLatestDialog();
		((EditText) manual.findViewById(R.id.edittextSSID)).setText("Back room");
		((EditText) manual.findViewById(R.id.edittextBSSID)).setText("aa:00:00:00:00:09");
		// The manual dialog adds "Back room" as the third network.
		manual.findViewById(R.id.buttonOk).performClick();
		assertEquals("Manual Network Added", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list(venueScreen).getCount());
		// Dropping the cache forces a reload from preferences, so the next assertion checks what
		// was saved, not the in-memory object.
		WifiVenues.resetConfiguredVenues();
		// Each network is written as "ssid£bssid§" in the order it was added.
		assertEquals("Cafe£aa:00:00:00:00:02§Cafe£aa:00:00:00:00:03§Back room£aa:00:00:00:00:09§",
				WifiVenues.getConfiguredWifiVenues(app()).get(0).getWifiInfos().toString());
	}

	/** Match mode, near (offering scanning), interval (at least the minimum), signal, a removed network persist; a long press deletes. */
	@Test
	public void editsAndDeletesVenue() {
		// A by-name venue with two networks, so removing one leaves one.
		WifiVenue edited = venue(CAFE, "Office", OFFICE_BSSID, true, false);
		edited.addWifiInfo("aa:00:00:00:00:06", "Office");
		// A second venue, so the long-press delete can be shown to remove only CAFE.
		venue(HARBOUR, "Harbour", "aa:00:00:00:00:05", true, false);
		wifi("Office", OFFICE_BSSID);
		ShadowWifiManager.setSignalLevelInPercent(0.7f);
		ActivityWifiVenue venueScreen = open(ActivityWifiVenue.class,
				new Intent(app(), ActivityWifiVenue.class).putExtra(ActivityWifiVenue.WIFI_VENUE_ID, edited.getWifiVenueId()));
		venueScreen.findViewById(R.id.radio_checkin_by_id).performClick();
		// Choosing near opens a confirmation dialog; confirming it turns on wifi scanning, as
		// asserted next.
		venueScreen.findViewById(R.id.radio_checkin_by_wifi_near).performClick();
		clickOk();
		assertTrue(ActivityFsIntents.isWifiScanningEnabled(app()));
		SeekBar interval = venueScreen.findViewById(R.id.seekbarInterval);
		interval.setProgress(2);
		// The listener is called by hand because setProgress alone does not reach
		// onStopTrackingTouch, where the interval is stored. Progress 2 stores
		// MINIMUM_WIFI_SCAN_INTERVAL.
		shadowOf(interval).getOnSeekBarChangeListener().onStopTrackingTouch(interval);
		// Takes the current signal as the minimum level: at 0.7 this stores 7.
		venueScreen.findViewById(R.id.wifi_set_current_signal).performClick();
		ListView networks = list(venueScreen);
		// Removes the second network, the added aa:00:00:00:00:06.
		networks.getAdapter().getView(1, null, networks).findViewById(R.id.wifi_remove).performClick();
		assertEquals(1, networks.getCount());
		// Reloading proves that the mode, interval, signal and removal were all saved.
		WifiVenues.resetConfiguredVenues();
		WifiVenue saved = WifiVenues.getConfiguredWifiVenues(app()).getWifiVenue(edited.getWifiVenueId());
		assertTrue(!saved.isCheckinByName() && saved.isNear());
		assertEquals(ActivityFsIntents.MINIMUM_WIFI_SCAN_INTERVAL, saved.getCheckInterval());
		assertEquals(7, saved.getMinSignalLevel());
		assertEquals("Office£" + OFFICE_BSSID + "§", saved.getWifiInfos().toString());

		ListView venues = list(open(ActivityWifiCheckins.class, null));
		// Long-pressing row 0, the CAFE venue, asks for confirmation; clickOk deletes it.
		venues.getOnItemLongClickListener().onItemLongClick(venues, venues.getAdapter().getView(0, null, venues), 0, 0);
		clickOk();
		assertEquals(1, venues.getCount());
		String stored = ActivityFsIntents.getPreference(app(), WifiVenues.PREF_WIFI_VENUES);
		// HARBOUR must survive in preferences while CAFE is gone.
		assertTrue(!stored.contains(CAFE) && stored.contains(HARBOUR));
	}

	/** A network typed without a BSSID, saved and reloaded, leaves networks joining and leaving its venue. */
	@Test
	public void networkWithoutBssidSurvivesReload() {
		WifiVenue typed = venue(CAFE, "Office", OFFICE_BSSID, true, false);
		// An empty BSSID models a network typed without one.
		typed.addWifiInfo("", "Lobby");
		typed.save(app());
		WifiVenues.resetConfiguredVenues();
		WifiVenue reloaded = WifiVenues.getConfiguredWifiVenues(app()).getWifiVenue(typed.getWifiVenueId());
		// After the reload, a network can still be added, and addWifiInfo reports true.
		assertTrue(reloaded.addWifiInfo("aa:00:00:00:00:06", "Office"));
		reloaded.getWifiInfos().get(0).delete(app());
		// The empty BSSID comes back as null; deleting index 0 removed the original Office entry,
		// so Lobby comes first.
		assertEquals("Lobby£null§Office£aa:00:00:00:00:06§", reloaded.getWifiInfos().toString());
	}

	/** Connecting checks in at the network's enabled venues (by name, typed without Android's quotes, or BSSID), near ones only while scanning is off. */
	@Test
	public void connectChecksInOnlyAtMatchingVenues() {
		wifi("Office", OFFICE_BSSID);
		// Matches by name, so it checks in even though its BSSID differs from the connected one.
		venue(CAFE, "Office", "aa:00:00:00:00:07", true, false);
		// BSSID matches but the venue is disabled, so it never checks in.
		venue(HARBOUR, "Other", OFFICE_BSSID, false, false).setEnabled(false);
		// A near venue on the connected BSSID checks in on connect only while scanning is off.
		venue("52f0a1b2c3d4e5f601000004", "Office", OFFICE_BSSID, false, true);
		// Matches by BSSID with a different address, so it never checks in.
		venue("52f0a1b2c3d4e5f601000006", "Office", "aa:00:00:00:00:08", false, false);
		ActivityFsIntents.setWifiScanningEnabled(app(), true);
		assertEquals(CAFE, venues(checkinsOnConnect()));
		ActivityFsIntents.setWifiScanningEnabled(app(), false);
		assertEquals(CAFE + " 52f0a1b2c3d4e5f601000004", venues(checkinsOnConnect()));
		// Disconnected, no venue matches even when the broadcast arrives.
		wifi(null, null);
		assertEquals("", venues(checkinsOnConnect()));
	}

	private static String venues(List<Intent> checkins) {
		// Joins each check-in's venue id with a leading space; trim removes the first one, so an
		// empty list gives "".
		String venues = "";
		for (Intent checkin : checkins)
			venues += " " + checkin.getData().getQueryParameter("venue");
		return venues.trim();
	}
}
