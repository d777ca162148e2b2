/*
 * Checks the local check-in history screen. Each test starts the stub API server with its request
 * log reset and saves token TOKEN_A. The test then makes real check-ins through ServiceCheckin
 * with runCheckin, builds ActivityCheckinHistory, and reads its rows with rows. It checks the row
 * order, the relative times, removal by long press, and delete-all, including what is saved in
 * preferences.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The local check-in history (ActivityCheckinHistory). */
@RunWith(RobolectricTestRunner.class)
public class CheckinHistoryTest {
	/**
	 * Both ids are answered by the stub server, as "Corner Cafe" and "Napoli Pizza" in the rows
	 * below.
	 */
	private static final String CAFE = "52f0a1b2c3d4e5f601000001";
	private static final String PIZZA = "52f0a1b2c3d4e5f601000005";
	private Application app;

	@Before
	public void signIn() {
		// The server is started before the reset, so request counts begin at zero for each test.
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
	}

	/** Two check-ins listed latest first with "N minutes ago"; a long press removes one, delete all the rest. */
	@Test
	public void listsAndDeletesCheckins() throws Exception {
		// The device clock (which Time.setToNow reads) seven minutes behind the time the app compares with.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - 7 * DateUtils.MINUTE_IN_MILLIS);
		// The device clock is still seven minutes behind here, so the cafe check-in is saved seven
		// minutes in the past.
		checkIn(CAFE);
		// The device clock goes back to real time before the pizza check-in, so that one is dated
		// "now".
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		checkIn(PIZZA);

		Activity history = Robolectric.buildActivity(ActivityCheckinHistory.class).setup().get();
		ArrayList<String> rows = rows(history);
		assertEquals(2, rows.size());
		// The latest check-in comes first, which puts the pizza row at index 0.
		assertEquals("Napoli Pizza: 0 minutes ago", rows.get(0));
		// Both 7 and 8 are allowed because a minute boundary can pass while the test runs. For
		// example, 7 minutes plus 40 seconds of run time rounds up to 8.
		assertTrue(rows.get(1), rows.get(1).matches("Corner Cafe: [78] minutes ago"));

		ListView list = history.findViewById(R.id.listViewHistory);
		// Row 0 is the pizza check-in. Idling lets the removal reach the list.
		list.getChildAt(0).performLongClick();
		idle();
		assertEquals(1, rows(history).size());
		assertTrue(rows(history).get(0).startsWith("Corner Cafe: "));
		// Removing the row also clears the pizza's saved check-in time, which reads back as 0.
		assertEquals(0, ActivityFsIntents.getPreferenceLong(app, ActivityFsIntents.getTimePref(PIZZA)));

		history.findViewById(R.id.buttonDeleteAllHistory).performClick();
		// Waits up to 100 rounds of 50 ms for the latest dialog to close. Each round idles so
		// pending work can run.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(0, rows(history).size());
		assertTrue(ActivityFsIntents.getLocalCheckinHistory(app).isEmpty());
		// A freshly built screen must also be empty, so the deletion was saved and not only shown
		// in the adapter.
		assertEquals(0, rows(Robolectric.buildActivity(ActivityCheckinHistory.class).setup().get()).size());
	}

	private void checkIn(String venueId) throws Exception {
		runCheckin(new IntentCheckinTasker(app, venueId, true).getRegularIntent(true));
	}

	/** Runs ServiceCheckin with the intent, giving a network fix, until it stops (bounded); one POST must reach the stand-in. */
	static void runCheckin(Intent intent) throws Exception {
		// Counting before starting means the final check needs exactly one new POST, whatever
		// earlier check-ins sent.
		int before = ApiStubServer.countRequests("POST", "/v2/checkins/add");
		ServiceCheckin service = Robolectric.buildService(ServiceCheckin.class, intent).create().startCommand(0, 1).get();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.3700);
		here.setLongitude(4.8960);
		// The fix is stamped with the current time.
		here.setTime(System.currentTimeMillis());
		// Runs for at most about 10 seconds. The fix is sent again every round so it also reaches
		// a listener the service registers later.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			idle();
			Thread.sleep(50);
		}
		assertEquals(before + 1, ApiStubServer.countRequests("POST", "/v2/checkins/add"));
	}

	/** Each row as "venue: time" after laying out the list. */
	private static ArrayList<String> rows(Activity activity) {
		idle();
		ListView list = activity.findViewById(R.id.listViewHistory);
		// A ListView creates its child rows only after measure and layout. Only rows that fit in
		// 800 pixels are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewVenue)).getText() + ": "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.textViewDate)).getText());
		}
		return rows;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
