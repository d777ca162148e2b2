/*
 * Runs the voice check-in screens with every outside step answered through reply: the venue
 * search, the single settings screen and the speech recognizer never run, and their results are
 * fed back with RESULT_OK. addVenue chains those three replies in the order the setup screen asks,
 * and reply asserts each request's target, so a changed order fails at once. rows measures and
 * lays out the list before reading its children. Commands saved in setup are read back by a
 * restarted setup screen and by ActivityCheckinVoice.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Voice check-ins, set up in ActivityCheckinVoiceSetup and said in ActivityCheckinVoice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCheckinTest {
	/**
	 * Venue ids put in the venue search's reply bundle; the check-in request is matched on them.
	 */
	private static final String CAFE = "52f0a1b2c3d4e5f601000001";
	private static final String PIZZA = "52f0a1b2c3d4e5f601000005";
	private static final String BAKERY = "52f0a1b2c3d4e5f601000006";

	@Before
	public void signIn() {
		ApiStubServer.start();
		ApiStubServer.reset();
		// Every test starts signed in with TOKEN_A.
		ActivityFsIntents.setTokenToPreferences(RuntimeEnvironment.getApplication(), ApiStubServer.TOKEN_A);
	}

	/** Setup: add two venues (one command picked among alternatives), edit one, delete one, restart. */
	@Test
	public void setsUpVoiceCommands() {
		ActivityCheckinVoiceSetup setup = Robolectric.buildActivity(ActivityCheckinVoiceSetup.class).setup().get();
		addVenue(setup, CAFE, "Corner Cafe", "coffee");
		// Three alternatives are said, so setup asks which to keep.
		addVenue(setup, PIZZA, "Napoli Pizza", "pizza place", "pizza", "piece of");
		// The second alternative is picked in the dialog.
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView alternatives = choice.findViewById(R.id.listViewDialog);
		// The dialog's list has no rows to click until it is laid out.
		layout(alternatives);
		shadowOf(alternatives).performItemClick(1);
		idle();
		assertFalse(choice.isShowing());
		// Each row reads as venue label then command.
		assertEquals(Arrays.asList("Corner Cafe coffee", "Napoli Pizza pizza"), rows(setup));

		// A new command for the cafe, and a new label through its check-in settings.
		ListView list = setup.findViewById(R.id.listViewVoiceCommands);
		list.getChildAt(0).findViewById(R.id.edit_voice_command).performClick();
		// Saying a new phrase replaces the first row's command.
		reply(setup, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, result("morning coffee"));
		list.getChildAt(0).findViewById(R.id.edit_config).performClick();
		// The label is written to preferences before the settings screen's reply, so the row shows
		// it after returning.
		ActivityFsIntents.setScreenPreference(setup, setup.getString(R.string.settings_checkin_label), "My Cafe");
		reply(setup, ActivityPreferencesSingle.class.getName(), null);
		assertEquals(Arrays.asList("My Cafe morning coffee", "Napoli Pizza pizza"), rows(setup));

		// Deleting the second row leaves only the cafe.
		list.getChildAt(1).findViewById(R.id.delete_voice_command).performClick();
		assertEquals(Arrays.asList("My Cafe morning coffee"), rows(setup));

		// A new instance shows the saved command.
		ActivityCheckinVoiceSetup restarted = Robolectric.buildActivity(ActivityCheckinVoiceSetup.class).setup().get();
		assertEquals(Arrays.asList("My Cafe morning coffee"), rows(restarted));
	}

	/** Setup: a venue added after a delete keeps its own id, so editing or deleting it touches only it. */
	@Test
	public void venueAddedAfterDeleteIsEditedAlone() {
		ActivityCheckinVoiceSetup setup = Robolectric.buildActivity(ActivityCheckinVoiceSetup.class).setup().get();
		addVenue(setup, CAFE, "Corner Cafe", "coffee");
		addVenue(setup, PIZZA, "Napoli Pizza", "pizza");
		ListView list = setup.findViewById(R.id.listViewVoiceCommands);
		// Deleting the cafe first leaves pizza in row 0, so the bakery added next lands in row 1.
		list.getChildAt(0).findViewById(R.id.delete_voice_command).performClick();
		addVenue(setup, BAKERY, "Daily Bread Bakery", "bread");
		// Lays the list out again since rows changed.
		layout(list);
		list.getChildAt(1).findViewById(R.id.edit_voice_command).performClick();
		reply(setup, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, result("fresh bread"));
		// Only the bakery's command changed, and the delete below removes only the bakery.
		assertEquals(Arrays.asList("Napoli Pizza pizza", "Daily Bread Bakery fresh bread"), rows(setup));
		list.getChildAt(1).findViewById(R.id.delete_voice_command).performClick();
		assertEquals(Arrays.asList("Napoli Pizza pizza"), rows(setup));
	}

	/** Check-in: a saved command, said as the recognizer's second alternative, checks in at its venue. */
	@Test
	public void saidCommandChecksIn() throws Exception {
		ActivityCheckinVoiceSetup setup = Robolectric.buildActivity(ActivityCheckinVoiceSetup.class).setup().get();
		addVenue(setup, PIZZA, "Napoli Pizza", "pizza");

		ActivityController<ActivityCheckinVoice> voice = Robolectric.buildActivity(ActivityCheckinVoice.class).setup();
		// Neither alternative is said first: "pizzas" fails, "pizza" matches the saved command.
		reply(voice.get(), RecognizerIntent.ACTION_RECOGNIZE_SPEECH, result("pizzas", "pizza"));
		assertTrue(voice.get().isFinishing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceCheckin.class.getName(), service.getComponent().getClassName());
		// Runs the started check-in service so the request reaches the server.
		CheckinHistoryTest.runCheckin(service);
		assertTrue(ApiStubServer.requests().contains("\"venueId\":\"" + PIZZA + "\""));
	}

	/** An unknown command toasts and checks in nowhere; a cancelled recognizer just closes. */
	@Test
	public void unknownOrCancelledCommandChecksInNowhere() {
		ActivityCheckinVoiceSetup setup = Robolectric.buildActivity(ActivityCheckinVoiceSetup.class).setup().get();
		addVenue(setup, PIZZA, "Napoli Pizza", "pizza");

		ActivityCheckinVoice voice = Robolectric.buildActivity(ActivityCheckinVoice.class).setup().get();
		// "Pizza" differs in case and "pizza please" adds words; neither matches, and the toast
		// lists all alternatives in order.
		reply(voice, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, result("Pizza", "pizza please"));
		assertEquals("No venue configured for commands [Pizza, pizza please]", ShadowToast.getTextOfLatestToast());
		assertTrue(voice.isFinishing());

		ActivityCheckinVoice cancelled = Robolectric.buildActivity(ActivityCheckinVoice.class).setup().get();
		ShadowActivity shadow = shadowOf(cancelled);
		// A cancelled recognizer returns no data.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		// Neither the unknown command nor the cancel started a check-in service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Picks the venue in the search, keeps its check-in settings and says the command(s). */
	private static void addVenue(ActivityCheckinVoiceSetup setup, String venueId, String name, String... said) {
		setup.findViewById(R.id.buttonAddNewVoiceCommand).performClick();
		Intent venue = new Intent();
		// The blurb becomes the row's venue label; the venue id travels in the bundle under
		// VENUE_ID.
		venue.putExtra(IntentTaskerPlugin.EXTRA_BLURB, name);
		Bundle bundle = new Bundle();
		bundle.putString(ActivityFsIntents.VENUE_ID, venueId);
		venue.putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle);
		reply(setup, ActivityVenueSearch.class.getName(), venue);
		// The settings screen is answered with no data, leaving the check-in settings as they are.
		reply(setup, ActivityPreferencesSingle.class.getName(), null);
		reply(setup, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, result(said));
	}

	/** Answers the activity's next request, which must be for the named activity or action. */
	private static void reply(Activity activity, String target, Intent data) {
		ShadowActivity shadow = shadowOf(activity);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		// The recognizer request is identified by its action, having no component, so the action
		// is compared.
		String started = request.getComponent() != null ? request.getComponent().getClassName() : request.getAction();
		assertEquals(target, started);
		shadow.receiveResult(request, Activity.RESULT_OK, data);
		// Runs what the result handler posted before the next step.
		idle();
	}

	private static Intent result(String... alternatives) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(alternatives)));
	}

	/** Each row's venue and command, as shown. */
	private static ArrayList<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.listViewVoiceCommands);
		layout(list);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewVenue)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.textViewCommand)).getText().toString().replace("Voice Command: ", ""));
		}
		return rows;
	}

	private static void layout(ListView list) {
		idle();
		// A fixed 480 by 800 size lets the ListView create child rows to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
