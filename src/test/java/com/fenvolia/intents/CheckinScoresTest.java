/*
 * Checks the scores screen that the check-in notification opens. The service is started with a
 * check-in URI and driven with simulated network fixes until it stops itself. The intent saved in
 * the notification's PendingIntent then starts ActivityCheckinScores, and the dialog it shows is
 * read for its title, score rows, icon and mayorship text. Closing that dialog by OK or by cancel
 * must finish the activity.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The scores screen that the check-in notification opens. */
@RunWith(RobolectricTestRunner.class)
public class CheckinScoresTest {
	/**
	 * The stub server names this venue "Harbour Office".
	 */
	static final String HARBOUR_OFFICE = "52f0a1b2c3d4e5f601000009";
	private Application app;

	@Before
	public void setUp() {
		// Sets the framework clock to real time so that check-in times are not near 1970.
		CheckinTest.setDeviceClock();
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		// Enables the network provider so the service can take the simulated fixes.
		shadowOf(CheckinTest.locationManager(app)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** The notification opens "Checked in at NAME" with each score (message, icon, +points), the mayorship sentence; OK closes. */
	@Test
	public void showsScoresOfCheckin() {
		Activity activity = checkInAndOpenScores(HARBOUR_OFFICE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Checked in at Harbour Office", shadowOf(dialog).getTitle().toString());
		ListView list = dialog.findViewById(R.id.listViewScores);
		// This check-in earns two scores, and each one becomes a list row.
		assertEquals(2, list.getAdapter().getCount());
		// Passing a null convert view makes the adapter inflate a fresh row that can be read
		// without a layout pass.
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Your first check-in at Harbour Office! +5", text(first, R.id.textViewCheckinMessage) + " " + text(first, R.id.textViewCheckinPoints));
		assertEquals("Your first Office check-in! +3", text(second, R.id.textViewCheckinMessage) + " " + text(second, R.id.textViewCheckinPoints));
		ImageView icon = first.findViewById(R.id.imageViewCheckinIcon);
		// The icon is fetched from the server in the background. This polls for up to 200 rounds
		// of 50 ms until it is set.
		for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
			ShadowLooper.idleMainLooper();
			CheckinTest.sleep(50);
		}
		assertNotNull("score icon from the service", ((BitmapDrawable) icon.getDrawable()).getBitmap());
		// Exactly one image request means the icon was downloaded once.
		assertEquals(1, ApiStubServer.countRequests("GET", "/img/points/discovery-venue3.png"));
		assertEquals("You have been here 1 times in the last 60 days.\n\nYou are 1 days behind Sam Roe to get mayorship!", mayorship(dialog));
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(activity.isFinishing());
	}

	/** A new mayorship, then a kept one, each with its sentence; cancel (back) closes. */
	@Test
	public void showsNewAndKeptMayorship() {
		// With no cooldown and duplicates allowed, the same venue can be checked in twice in a
		// row.
		ActivityFsIntents.setScreenPreference(app, app.getString(R.string.settings_cooldown), "0");
		ActivityFsIntents.setScreenPreference(app, R.string.settings_duplicate_checkins, true);
		checkInAndOpenScores(CheckinTest.PIZZA);
		// The first pizza check-in here makes the account mayor, and the second one below keeps
		// it.
		assertEquals("You have been here 2 times in the last 60 days.\n\nYou are the new mayor of Napoli Pizza! All hail!!", mayorship(ShadowDialog.getLatestDialog()));
		Activity activity = checkInAndOpenScores(CheckinTest.PIZZA);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("You have been here 3 times in the last 60 days.\n\nYou kept your mayorship of Napoli Pizza!", mayorship(dialog));
		// Cancel stands in for the back key. Idling lets the cancel listener finish the activity.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	private static String mayorship(Dialog dialog) {
		// The mayorship text sits in the dialog window outside the list, so it is looked up from
		// the decor view.
		return text(dialog.getWindow().getDecorView(), R.id.textViewCheckinMayorship);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Checks in through the service and opens the intent of the check-in notification as the host does. */
	private Activity checkInAndOpenScores(String venue) {
		// The token is carried in the URI itself.
		ServiceCheckin service = Robolectric.buildService(ServiceCheckin.class, new Intent()
				.setData(Uri.parse("fsintents://checkin/?token=TOKENA1&venue=" + venue))).create().startCommand(0, 1).get();
		// Runs for at most about 20 seconds, sending a fix near the venue every round.
		for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
			shadowOf(CheckinTest.locationManager(app)).simulateLocation(VenueSearchTest.location(52.3840, 4.9010));
			ShadowLooper.idleMainLooper();
			CheckinTest.sleep(50);
		}
		// The check-in notification is posted under the id R.string.settings_notification_checkin.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.settings_notification_checkin);
		// getSavedIntent returns the intent wrapped by the PendingIntent, so the activity gets
		// what a tap would deliver.
		return Robolectric.buildActivity(ActivityCheckinScores.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}
}
