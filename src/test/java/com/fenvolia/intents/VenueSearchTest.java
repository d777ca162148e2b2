/*
 * Drives the 2-step check-in: ActivityTwoStepCheckin starts ActivityVenueSearch for a result, that
 * result is handed back, and the ServiceCheckin it starts is run by hand to post the check-in to
 * ApiStubServer. setUp signs in with TOKEN_A and gives the network provider a last known location
 * at LAT, LNG; fix() then delivers a live fix there. Tests assert on the venue names shown, the
 * screen title and the server's request log, matching log entries as substrings. They poll with
 * waitFor because searches and the check-in finish asynchronously. Several static helpers are
 * package-visible.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvolia.common.Preferences;
import com.fenvolia.intents.entities.foursquare.Venue;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenvolia.intents.library.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** The 2-step check-in through the venue search, its map location and its launcher shortcut. */
@RunWith(RobolectricTestRunner.class)
public class VenueSearchTest {
	/** Next to Corner Cafe, the stand-in's nearest Amsterdam venue. */
	static final double LAT = 52.3702, LNG = 4.8952;
	/**
	 * Id of the only venue left by the "bread" query, expected in the check-in request.
	 */
	static final String BAKERY = "52f0a1b2c3d4e5f601000006";
	private Application app;
	/**
	 * Set by startTwoStep and read by returnToTwoStep, so a test must start a check-in before
	 * returning to it.
	 */
	private ActivityTwoStepCheckin twoStep;
	/**
	 * The request the 2-step screen made, whose intent must be passed back with the search's
	 * result.
	 */
	private ShadowActivity.IntentForResult searchRequest;

	@Before
	public void setUp() {
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Signed in before any screen starts.
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Last known location; with no live fix it is searched around once the location timeout
		// passes.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LAT, LNG));
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		// Time and elapsed-realtime are set to now, so the location carries current timestamps.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The location fix that getCurrentLocation waits for. */
	static void fix() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Delivers the fix to registered listeners; the idle runs their callbacks before
		// returning.
		shadowOf(manager).simulateLocation(location(LAT, LNG));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds, idling before each check and sleeping 100 ms after a miss; a timeout
		// throws an AssertionError naming what was awaited.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Starts the 2-step check-in and the venue search it asks for. */
	private ActivityVenueSearch startTwoStep() {
		twoStep = Robolectric.buildActivity(ActivityTwoStepCheckin.class).setup().get();
		// The 2-step screen's first request must be the venue search; its intent is kept for
		// returnToTwoStep.
		searchRequest = shadowOf(twoStep).getNextStartedActivityForResult();
		assertEquals(ActivityVenueSearch.class.getName(), searchRequest.intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityVenueSearch.class, searchRequest.intent).setup().get();
	}

	static ListView list(Activity search) {
		// The venue list sits inside a PullToRefreshListView, and the adapter belongs to the
		// wrapped ListView.
		return ((PullToRefreshListView) search.findViewById(R.id.listViewVenues)).getRefreshableView();
	}

	static String names(Activity search) {
		ListAdapter adapter = list(search).getAdapter();
		StringBuilder names = new StringBuilder();
		// Comma-joins the names, e.g. three venues A, B, C give "A,B,C", and gives "" when the
		// adapter is missing or empty; startsWith("Corner Cafe,") thus means Corner Cafe is first
		// with more after it.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.append(i == 0 ? "" : ",").append(((Venue) adapter.getItem(i)).getName());
		return names.toString();
	}

	/** Hands the venue search's result back to the 2-step check-in and runs the service it starts. */
	private void returnToTwoStep(Activity search) {
		ShadowActivity shadow = shadowOf(search);
		assertTrue(search.isFinishing());
		// Passes the search's result code and data back; the 2-step screen finishes in every case.
		shadowOf(twoStep).receiveResult(searchRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
		assertTrue(twoStep.isFinishing());
		// Only a chosen venue starts ServiceCheckin; backing out starts none, so null is skipped.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null)
			Robolectric.buildService(ServiceCheckin.class, service).create().startCommand(0, 1);
	}

	/** Waits for the check-in, giving the fix it asks for. */
	static void waitForCheckin() throws InterruptedException {
		waitFor("the check-in", () -> {
			// A fix is given on every round because the check-in asks for its own location before
			// posting.
			fix();
			return ApiStubServer.countRequests("POST", "/v2/checkins/add") == 1;
		});
	}

	/** Venues near the fix sorted by distance with their check-in totals, a typed query filters them, a tap checks in there. */
	@Test
	public void twoStepCheckinSearchesAndChecksInAtTappedVenue() throws Exception {
		final ActivityVenueSearch search = startTwoStep();
		fix();
		waitFor("venues", () -> names(search).startsWith("Corner Cafe,"));
		ListAdapter adapter = list(search).getAdapter();
		// The first search shows 10 venues, ordered by distance.
		assertEquals(10, adapter.getCount());
		for (int i = 1; i < adapter.getCount(); i++)
			assertTrue(((Venue) adapter.getItem(i - 1)).getDistance() <= ((Venue) adapter.getItem(i)).getDistance());
		// The search was made around the fix's coordinates.
		assertTrue(ApiStubServer.requests().contains("\"ll\":\"52.3702,4.8952\""));
		View row = adapter.getView(0, null, list(search));
		assertEquals("Corner Cafe", ((TextView) row.findViewById(R.id.textViewVenue)).getText().toString());
		// The distance is shown in metres with an "m" suffix, e.g. 120 shows "120m".
		assertEquals(((Venue) adapter.getItem(0)).getDistance() + "m", ((TextView) row.findViewById(R.id.textViewDistance)).getText().toString());
		int busy = 0;
		// Finds the first venue with a non-zero check-in total; the result must hold one, or the
		// index runs past the list.
		while (((Venue) adapter.getItem(busy)).getCheckedInTotal() == 0)
			busy++;
		View busyRow = adapter.getView(busy, null, list(search));
		// Rows with check-ins show the total layout and the number.
		assertEquals(View.VISIBLE, busyRow.findViewById(R.id.layoutCheckedInTotal).getVisibility());
		assertEquals("" + ((Venue) adapter.getItem(busy)).getCheckedInTotal(), ((TextView) busyRow.findViewById(R.id.textViewCheckedInTotal)).getText().toString());

		((EditText) search.findViewById(R.id.editTextSearchQuery)).setText("bread");
		search.findViewById(R.id.imageButtonSearch).performClick();
		// "bread" narrows the list to one venue, so position 0 below is the bakery.
		waitFor("filtered venues", () -> names(search).equals("Daily Bread Bakery"));
		assertTrue(ApiStubServer.requests().contains("\"query\":\"bread\""));

		list(search).performItemClick(null, 0, 0);
		returnToTwoStep(search);
		waitForCheckin();
		// The check-in posted was for the tapped venue.
		assertTrue(ApiStubServer.requests().contains("\"venueId\":\"" + BAKERY + "\""));
	}

	/** Fixes the location and waits until the venue search has shown its search number n. */
	static void searched(final Activity search, final int n) throws InterruptedException {
		fix();
		// The title returning to "FsIntents" shows the search has finished, not only that it was
		// sent.
		waitFor("search " + n, () -> ApiStubServer.countRequests("GET", "/v2/venues/search") == n
				&& "FsIntents".contentEquals(search.getTitle()));
	}

	/** A long press asks a shout, which the check-in carries. */
	@Test
	public void longPressAsksShoutForTheCheckin() throws Exception {
		ActivityVenueSearch search = startTwoStep();
		searched(search, 1);
		ListView list = list(search);
		// A long press on position 1 opens the shout dialog for that venue.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Coffee time");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnToTwoStep(search);
		waitForCheckin();
		String log = ApiStubServer.requests();
		assertTrue(log, log.contains("\"shout\":\"Coffee time\""));
		// The check-in carries the long-pressed row's venue id together with the shout.
		assertTrue(log.contains("\"venueId\":\"" + ((Venue) list.getAdapter().getItem(1)).getId() + "\""));
	}

	/**
	 * Backing out checks in nowhere; the next start shows the cached venues before any new
	 * search, but not when the location is farther than the cache's radius; without a fix the
	 * last known location is used after the timeout.
	 */
	@Test
	public void cachedVenuesComeFirstNearWhereTheyWereFound() throws Exception {
		ActivityVenueSearch search = startTwoStep();
		searched(search, 1);
		String found = names(search);
		// Backing out returns a result that starts no check-in service.
		search.onBackPressed();
		returnToTwoStep(search);
		assertNull(shadowOf(app).getNextStartedService());

		search = startTwoStep();
		// The cached list is shown before any new request, as the count still at 1 shows.
		assertEquals(found, names(search));
		assertEquals(1, ApiStubServer.countRequests("GET", "/v2/venues/search"));
		// A fix then triggers a fresh search as number 2.
		searched(search, 2);

		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Moves the last known location far from where the cache was filled, past its radius.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(52.0894, 5.1100));
		// Sets the location timeout to "1" so the search falls back to the last known location
		// without a fix.
		Preferences.setScreenPreference(app, app.getString(R.string.setting_location_timeout), "1");
		final ActivityVenueSearch far = startTwoStep();
		// Far from the cache nothing is shown before the new search.
		assertEquals("", names(far));
		// No fix comes: after the timeout the last known location is searched around.
		waitFor("search 3", () -> names(far).startsWith("Utrecht Centraal"));
		// The longitude appears as 5.11, as Java prints the double 5.1100.
		assertTrue(ApiStubServer.requests().contains("\"ll\":\"52.0894,5.11\""));
		// No check-in was posted at any point in this test.
		assertEquals(0, ApiStubServer.countRequests("POST", "/v2/checkins/add"));
	}

	/** The auto-refresh button flips the setting and counts down to the next search. */
	@Test
	public void autoRefreshCountsDownToNextSearch() throws Exception {
		Preferences.setScreenPreference(app, app.getString(R.string.setting_auto_refresh_venue_select_interval), "2");
		// An interval of 2 with unit value "1" gives the "Refreshing in 2 seconds" title asserted
		// below.
		Preferences.setScreenPreference(app, app.getString(R.string.settings_venue_refresh_time_unit), "1");
		final ActivityVenueSearch search = startTwoStep();
		searched(search, 1);
		search.findViewById(R.id.imageButtonRefresh).performClick();
		assertTrue(Preferences.getScreenPreferenceBoolean(app, R.string.setting_auto_refresh_venue_select));
		assertEquals("Auto-Refresh on", ShadowToast.getTextOfLatestToast());
		assertEquals("Refreshing in 2 seconds", search.getTitle().toString());
		// The countdown can move on between polls, so every title seen is collected and checked
		// for 1 and 0 afterwards.
		final Set<String> titles = new HashSet<String>();
		waitFor("the countdown", () -> {
			titles.add(search.getTitle().toString());
			return "Refreshing Location...".contentEquals(search.getTitle());
		});
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Refreshing in 1 seconds", "Refreshing in 0 seconds")));
		// Turning auto-refresh off leaves the refresh already under way to finish as search 2.
		search.findViewById(R.id.imageButtonRefresh).performClick();
		assertFalse(Preferences.getScreenPreferenceBoolean(app, R.string.setting_auto_refresh_venue_select));
		assertEquals("Auto-Refresh off", ShadowToast.getTextOfLatestToast());
		searched(search, 2);
	}

	/** Pulling the list down at its top searches again, the header showing the status. */
	@Test
	public void pullingRefreshes() throws Exception {
		ActivityVenueSearch search = startTwoStep();
		searched(search, 1);
		PullToRefreshListView pull = search.findViewById(R.id.listViewVenues);
		// The wrapper's first child is the header text view that shows the refresh status.
		TextView header = (TextView) pull.getChildAt(0);
		long time = SystemClock.uptimeMillis();
		// Each row is an action and a y position: down at 10, then moves to 60 and 200, then up, a
		// 190-pixel pull down at x 50.
		float[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}};
		for (float[] move : moves)
			pull.dispatchTouchEvent(MotionEvent.obtain(time, time, (int) move[0], 50, move[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Refreshing Location...", header.getText().toString());
		searched(search, 2);
		// The header hides again once the refresh's search has finished.
		assertEquals(View.GONE, header.getVisibility());
	}

	/**
	 * The map opens on the current location with "you are here"; the picked point is searched
	 * around, also by the next search, and the map then shows it as the fake location.
	 */
	@Test
	public void pickedMapLocationIsSearchedAround() throws Exception {
		final ActivityVenueSearch search = startTwoStep();
		searched(search, 1);
		search.findViewById(R.id.imageButtonChooseLocation).performClick();
		ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
		ActivityChooseLocation choose = Robolectric.buildActivity(ActivityChooseLocation.class, request.intent).setup().get();
		MapView map = (MapView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
		// Map coordinates are microdegrees: 52.3702 times 1,000,000 is 52370200, the setUp
		// location.
		assertEquals(52370200, map.getMapCenter().getLatitudeE6());
		assertEquals(4895200, map.getMapCenter().getLongitudeE6());
		// Two overlays on a first open; after a point is picked a third, the fake location,
		// appears.
		assertEquals(2, map.getOverlays().size());
		// Converts a geo point to screen pixels and taps there with a down and an up.
		Point station = map.getProjection().toPixels(new GeoPoint(52379100, 4900300), null);
		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, station.x, station.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, station.x, station.y, 0));
		assertTrue(choose.isFinishing());
		Intent picked = shadowOf(choose).getResultIntent();
		// Builds the ll entry from the picked extras so its occurrences can be counted in the log.
		String ll = "\"ll\":\"" + picked.getDoubleExtra(ActivityChooseLocation.LOCATION_LATITUDE, 0) + ","
				+ picked.getDoubleExtra(ActivityChooseLocation.LOCATION_LONGITUDE, 0) + "\"";
		shadowOf(search).receiveResult(request.intent, Activity.RESULT_OK, picked);
		waitFor("venues near the picked point", () -> names(search).startsWith("Central Station,"));
		search.findViewById(R.id.imageButtonSearch).performClick();
		waitFor("the next search", () -> ApiStubServer.countRequests("GET", "/v2/venues/search") == 3
				&& "FsIntents".contentEquals(search.getTitle()));
		String log = ApiStubServer.requests();
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one equals
		// occurrences; 2 means both the search after picking and the next one used the picked
		// point.
		assertEquals(log, 2, log.split(Pattern.quote(ll), -1).length - 1);

		search.findViewById(R.id.imageButtonChooseLocation).performClick();
		choose = Robolectric.buildActivity(ActivityChooseLocation.class, shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
		map = (MapView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, map.getOverlays().size());
	}

	/** The shortcut is named "Check-in" and opens the 2-step check-in. */
	@Test
	public void createsTwoStepCheckinShortcut() {
		// Launched as the launcher's create-shortcut request, the activity answers at once with
		// the shortcut and finishes.
		Activity activity = Robolectric.buildActivity(ActivityCreateTwoStepCheckinShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Check-in", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Starting the 2-step screen from the returned shortcut intent asks for the venue search,
		// as a normal start does.
		Activity twoStep = Robolectric.buildActivity(ActivityTwoStepCheckin.class, shortcut).setup().get();
		assertEquals(ActivityTwoStepCheckin.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(ActivityVenueSearch.class.getName(), shadowOf(twoStep).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
