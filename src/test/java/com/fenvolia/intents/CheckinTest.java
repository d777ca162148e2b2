package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Check-ins, tips, to-dos and venue details through ActivityCheckin and ServiceCheckin, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
	static final String CAFE = "52f0a1b2c3d4e5f601000001";
	/** The account's last check-in in the stand-in's seed. */
	static final String COWORKING = "52f0a1b2c3d4e5f601000003";
	static final String PIZZA = "52f0a1b2c3d4e5f601000005";
	static final String CHECKINS_ADD = "/v2/checkins/add";
	private Application app;
	private Location here = VenueSearchTest.location(52.3705, 4.8960);

	@Before
	public void setUp() {
		setDeviceClock();
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		shadowOf(locationManager(app)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** A check-in link opens ActivityCheckin, whose service checks in at the stand-in and saves name and time. */
	@Test
	public void checksInFromLink() {
		Robolectric.buildActivity(ActivityCheckin.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("fsintents://checkin/?venue=" + CAFE + "&shout=Hello+there"))).setup();
		runService(shadowOf(app).getNextStartedService());
		assertEquals("Checked in at Corner Cafe. You scored 5 points.", text(R.string.settings_notification_checkin));
		assertRequested("\"venueId\":\"" + CAFE + "\",\"broadcast\":\"private\",\"shout\":\"Hello there\",\"ll\":\"52.3705,4.896\"");
		assertEquals("Corner Cafe", ActivityFsIntents.getSavedVenueName(app, CAFE));
		assertTrue(Math.abs(System.currentTimeMillis() - ActivityFsIntents.getPreferenceLong(app, ActivityFsIntents.getTimePref(CAFE))) < DateUtils.MINUTE_IN_MILLIS);
	}

	/** The plug-in's service intent carries its own shout and share choices, which win over the settings. */
	@Test
	public void checksInWithPluginSettings() {
		IntentCheckinTasker checkin = new IntentCheckinTasker(app, PIZZA, true);
		checkin.setShareFs(true);
		checkin.setShareFb(true);
		checkin.setShareTw(true);
		checkin.setShout("Pizza time");
		runService(checkin.getRegularIntent(true));
		assertEquals("Checked in at Napoli Pizza. You scored 1 points and are now mayor!", text(R.string.settings_notification_checkin));
		assertRequested("\"broadcast\":\"public,facebook,twitter\",\"shout\":\"Pizza time\"");
	}

	/** With no fix in time, the check-in goes ahead at the last known location of whichever provider has one. */
	@Test
	public void checksInAtLastKnownGpsLocation() {
		ActivityFsIntents.setScreenPreference(app, R.string.setting_location_timeout, 1);
		shadowOf(locationManager(app)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ServiceCheckin service = Robolectric.buildService(ServiceCheckin.class, link(CAFE)).create().startCommand(0, 1).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			ShadowLooper.idleMainLooper();
			sleep(50);
		}
		assertRequested("\"venueId\":\"" + CAFE + "\",\"broadcast\":\"private\",\"ll\":\"52.3705,4.896\"");
	}

	/** Cooldown and duplicate refuse with their own notification and no POST; clearing cooldowns on check-in lifts them. */
	@Test
	public void refusesCooldownAndDuplicate() {
		runService(link(COWORKING));
		assertEquals("Duplicate check-in prevented: you are already checked in at Canal Coworking.", text(R.string.settings_notification_duplicate_checkin));
		runService(link(CAFE));
		runService(link(CAFE));
		assertEquals("Check-in at Corner Cafe prevented: last check-in 0 minutes ago, cooldown is 30 minutes.", text(R.string.settings_notification_cooldown));
		assertEquals(1, ApiStubServer.countRequests("POST", CHECKINS_ADD));
		ActivityFsIntents.setScreenPreference(app, R.string.settings_clear_cooldowns_on_check_in, true);
		runService(link(PIZZA));
		runService(link(CAFE));
		assertEquals(3, ApiStubServer.countRequests("POST", CHECKINS_ADD));
		assertEquals("Checked in at Corner Cafe. You scored 1 points and are now mayor!", text(R.string.settings_notification_checkin));
	}

	/** Test mode reports a check-in without a POST; the request's own cooldown and duplicate choices beat the settings. */
	@Test
	public void testModeChecksInWithoutPost() {
		runService(link(CAFE));
		ActivityFsIntents.setScreenPreference(app, R.string.settings_test_mode, true);
		IntentCheckinTasker checkin = new IntentCheckinTasker(app, CAFE, true);
		checkin.setDuplicate(true);
		runService(checkin.getRegularIntent(true));
		assertEquals("Checked in at (Test) Corner Cafe. You scored 7 points.", text(R.string.settings_notification_checkin));
		assertEquals(1, ApiStubServer.countRequests("POST", CHECKINS_ADD));
	}

	/** Drive/walk-by waits the request's walk time and checks in only if still there; notifications follow their settings. */
	@Test
	public void driveWalkByPrevention() {
		ActivityFsIntents.setScreenPreference(app, R.string.settings_drive_walk_by, true);
		ActivityFsIntents.setScreenPreference(app, ActivityFsIntents.DRIVE_OR_WALK, "none");
		ActivityFsIntents.setScreenPreference(app, R.string.settings_walk_by_time, 120);
		ActivityFsIntents.setScreenPreference(app, R.string.settings_notification_drive_by_status, false);
		ActivityFsIntents.setScreenPreference(app, app.getString(R.string.settings_notification_icon_color), "red");
		IntentCheckinTasker checkin = new IntentCheckinTasker(app, CAFE, true);
		checkin.setDriveOrWalk("walk");
		ServiceCheckin service = Robolectric.buildService(ServiceCheckin.class, checkin.getRegularIntent(true)).create().startCommand(0, 1).get();
		assertEquals("Drive/walk-by prevention: will check in after 120 seconds if you are still there.", text(R.string.settings_notification_drive_by_before));
		shadowOf(locationManager(app)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertTrue(shadowOf(locationManager(app)).getLocationUpdateListeners().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		here = VenueSearchTest.location(52.3800, 4.8960);
		waitUntilStopped(service);
		assertEquals("Check-in prevented: you moved away (1057m).", text(R.string.settings_notification_drive_by_after));
		assertEquals(R.drawable.driveby_hold_red, notification(R.string.settings_notification_drive_by_after).getSmallIcon().getResId());
		assertNull(notification(R.string.settings_notification_drive_by_status));
		assertEquals(0, ApiStubServer.countRequests("POST", CHECKINS_ADD));

		service = Robolectric.buildService(ServiceCheckin.class, checkin.getRegularIntent(true)).create().startCommand(0, 2).get();
		shadowOf(locationManager(app)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		waitUntilStopped(service);
		assertEquals(1, ApiStubServer.countRequests("POST", CHECKINS_ADD));
	}

	/** Tip, todo and venue URIs run their own actions; another app starts the exported service with an explicit intent. */
	@Test
	public void runsTipTodoAndVenueActions() throws Exception {
		Intent tip = new Intent().setClassName(app.getPackageName(), ServiceCheckin.class.getName())
				.setData(Uri.parse("fsintents://tip/?token=TOKENA1&venue=" + CAFE + "&text=Try+the+cake"));
		assertTrue(app.getPackageManager().resolveService(tip, 0).serviceInfo.exported);
		runService(tip);
		assertEquals("Tip Add at Corner Cafe. You scored 0 points.", text(R.string.settings_notification_checkin));
		runService(new Intent().setData(Uri.parse("fsintents://todo/?token=TOKENA1&venue=" + PIZZA + "&text=Calzone")));
		assertEquals("Todo Add at Napoli Pizza. You scored 0 points.", text(R.string.settings_notification_checkin));
		runService(new Intent().setData(Uri.parse("fsintents://venue/?token=TOKENA1&venue=52f0a1b2c3d4e5f601000002")));
		assertRequested("\"path\":\"/v2/tips/add\",\"params\":{\"oauth_token\":\"TOKENA1\",\"venueId\":\"" + CAFE + "\",\"text\":\"Try the cake\"");
		assertEquals(1, ApiStubServer.countRequests("POST", "/v2/venues/" + PIZZA + "/marktodo"));
		assertEquals(1, ApiStubServer.countRequests("GET", "/v2/venues/52f0a1b2c3d4e5f601000002"));
		assertEquals(0, ApiStubServer.countRequests("POST", CHECKINS_ADD));
	}

	/** A rejected token is cleared and reported; a request without venue, or whose address can't be read, fails without reaching the service. */
	@Test
	public void reportsErrors() {
		ActivityFsIntents.setTokenToPreferences(app, "WRONG");
		runService(link(CAFE));
		assertEquals("Invalid or Absent authorization from Foursquare. Touch here to authorize.", text(R.string.settings_notification_unknown_error));
		assertNull(ActivityFsIntents.getTokenFromPreferences(app));
		ApiStubServer.reset();
		runService(new Intent().setData(Uri.parse("fsintents://checkin/?token=TOKENA1&shout=x")));
		assertEquals("Check-in not successful... Unknown Error.", text(R.string.settings_notification_unknown_error));
		runService(new Intent().setData(Uri.parse("fsintents://tip/?token=TOKENA1&venue=" + CAFE + "&text=Try the cake")));
		assertEquals("Check-in not successful... Unknown Error.", text(R.string.settings_notification_unknown_error));
		assertEquals("{\"requests\":[]}", ApiStubServer.requests());
	}

	/**
	 * Sets the device's wall clock (which Robolectric starts in 1970, so Time.setToNow() gives 0) to
	 * the real time that the app's own code reads from System.currentTimeMillis(), as on a device.
	 */
	static void setDeviceClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** The service intent of a check-in link (shortcut form), as ActivityCheckin starts it. */
	private Intent link(String venue) {
		return new IntentCheckinTasker(app, new Intent(Intent.ACTION_VIEW, Uri.parse("fsintents://checkin/?venue=" + venue))).getRegularIntent(true);
	}

	static LocationManager locationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts the service as the host does and waits until it stops itself. */
	private void runService(Intent intent) {
		waitUntilStopped(Robolectric.buildService(ServiceCheckin.class, intent).create().startCommand(0, 1).get());
	}

	/** Polls (up to 20 s), giving a network fix at "here" each round, until the service stopped itself. */
	private void waitUntilStopped(ServiceCheckin service) {
		for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
			shadowOf(locationManager(app)).simulateLocation(here);
			ShadowLooper.idleMainLooper();
			sleep(50);
		}
		assertTrue("service stopped", shadowOf(service).isStoppedBySelf());
	}

	private static void assertRequested(String part) {
		String requests = ApiStubServer.requests();
		assertTrue(requests, requests.contains(part));
	}

	private Notification notification(int setting) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(setting);
	}

	private String text(int setting) {
		Notification notification = notification(setting);
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
