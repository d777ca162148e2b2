/*
 * Tests the common library under Robolectric through small subclasses: FullMain as an app's main
 * screen, Condition and Reading as a Tasker condition with its last reading, Query as the host's
 * query receiver, and TaskerScreen as the condition's edit screen. Static flags on FullMain and
 * Condition, and the paid flag, choose the branch a test takes and are reset after each test. The
 * helpers drive the main looper: idle runs queued work, press and click act like a user, and query
 * sends an ordered broadcast and collects its result.
 */
package com.fenvolia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;

import com.fenvolia.common.billing.ActivityBuyFullVersion;
import com.fenvolia.common.billing.ActivityMainWithFullVersion;
import com.fenvolia.common.billing.PreferenceActivitySingleInAppFullVersion;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.common.dialogs.DialogProgress;
import com.fenvolia.common.gms.GoogleApiClientGetter;
import com.fenvolia.common.tasker.BroadcastReceiverQuery;
import com.fenvolia.common.tasker.IntentTaskerConditionPlugin;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.common.tasker.TaskerPlugin;
import com.fenvolia.common8.LastReceivedUpdate;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ActivityMain;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The library's classes through subclasses written as an app built on them would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Query registers and sends its broadcasts on this context, and the alpha check reads its
	 * notification manager.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// These fields are static and outlive a test, so each test starts lite, without trial, not
		// alpha, with no reading and unpaid.
		FullMain.lite = true;
		FullMain.trial = false;
		Condition.alpha = false;
		Condition.LAST.setUpdate(null);
		com.fenvolia.common.billing.Util.setPaidForTests(false);
	}

	/** The main screen's title with version, its entries, the unpaid unlock and the red sign-in summary. */
	@Test
	public void mainScreenOpensItsEntries() {
		FullMain main = Robolectric.buildActivity(FullMain.class).setup().get();
		// Work the screen posted to the main looper must run before the title and summaries are
		// checked.
		idle();
		assertTrue(main.getTitle().toString().endsWith(" (v 1.0)"));
		CharSequence summary = main.findPreference(main.getString(R.string.settings_achievements)).getSummary();
		assertEquals("Sign-in now to check out achievements and try to unlock them all!", summary.toString());
		// The summary must be Spanned, and its first ForegroundColorSpan must be red.
		assertEquals(Color.RED, ((Spanned) summary).getSpans(0, summary.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("http://sampledev.example/intents.lite/faq/", click(main, R.string.setings_open_faq).getDataString());
		assertEquals("http://sampledev.example/intents.lite", click(main, R.string.setings_open_getting_started).getDataString());
		Intent logs = click(main, R.string.config_logs);
		assertEquals("com.fenvolia.log.ActivityLogTabs", logs.getComponent().getClassName());
		assertEquals("main", logs.getStringExtra("from"));
		// This matches the market form that TaskerIntent.getTaskerInstallIntent(true) builds.
		assertEquals("market://details?id=net.dinglisch.android.taskerm", click(main, R.string.setings_open_tasker).getDataString());
		assertEquals("com.fenvolia.achievements.activity.ActivityAchievementsList", click(main, R.string.settings_achievements).getComponent().getClassName());
		assertEquals("com.fenvolia.achievements.activity.ActivityLeaderboards", click(main, R.string.settings_leaderboards).getComponent().getClassName());
		Intent buy = click(main, R.string.setings_get_full);
		// The buy intent carries what getPublicKey returns.
		assertEquals("KEY", buy.getStringExtra(ActivityBuyFullVersion.EXTRA_PUBLIC_KEY));
		Activity purchase = Robolectric.buildActivity(ActivityBuyFullVersion.class, buy).setup().get();
		// The purchase screen finishes cancelled, so the app is still lite afterwards.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		assertTrue(com.fenvolia.common.billing.Util.isLite(main, "KEY"));
	}

	/** The RSS offer waits while the app's instructions are pending, then shows once. */
	@Test
	public void rssDialogOnlyWhenNoInstructionsPending() {
		// Across three starts only two dialogs appear in all, and the latest is the RSS offer; its
		// title is compared exactly as the app spells it.
		for (int start = 0; start < 3; start++)
			Robolectric.buildActivity(FullMain.class).setup();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("Subsribe to RSS feed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Trial explained and offered, hidden by the licence broadcast; a full build offers no unlock. */
	@Test
	public void trialAndLicenceBranches() {
		// Set before the build, so hasTrial already returns true during onCreate.
		FullMain.trial = true;
		FullMain main = Robolectric.buildActivity(FullMain.class).setup().get();
		// The first shown dialog is the trial explanation. It is kept so the test can later check
		// that the licence broadcast closed it.
		AlertDialog explain = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Start Trial", shadowOf(explain).getTitle().toString());
		click(main, R.string.setings_get_full);
		// Item 0 of the unlock choice starts the buy screen asking for 7 trial days.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(7, shadowOf(main).getNextStartedActivity().getIntExtra(ActivityBuyFullVersion.EXTRA_TRIAL_DAYS, 0));
		// LocalBroadcastManager delivers through the main looper, so idle is needed before the
		// entry is gone and the explanation is closed.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("islicensed"));
		idle();
		assertNull(main.findPreference(main.getString(R.string.setings_get_full)));
		assertFalse(explain.isShowing());
		// A full build (isLite false) must have no unlock entry at all.
		FullMain.lite = false;
		FullMain full = Robolectric.buildActivity(FullMain.class).setup().get();
		assertNull(full.findPreference(main.getString(R.string.setings_get_full)));
	}

	/** The Tasker screen offers the unlock once the (empty) ads close; paid, it just accepts. */
	@Test
	public void taskerScreenOffersUnlockAfterAds() {
		// An empty intent edits a new condition. While lite and unpaid, the unlock question shows
		// as soon as setup ends.
		TaskerScreen screen = Robolectric.buildActivity(TaskerScreen.class, new Intent()).setup().get();
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock app now?", shadowOf(unlock).getMessage().toString());
		// Accepting the first question leads to a second one, and accepting that starts the buy
		// screen without finishing this screen.
		press(unlock, AlertDialog.BUTTON_POSITIVE);
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Get full version now to disable these ads?", shadowOf(full).getMessage().toString());
		press(full, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActivityBuyFullVersion.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screen.isFinishing());

		com.fenvolia.common.billing.Util.setPaidForTests(true);
		// The dialog count is taken before the paid screen is built, to prove that it shows none.
		int shown = ShadowDialog.getShownDialogs().size();
		TaskerScreen paid = Robolectric.buildActivity(TaskerScreen.class, new Intent()).setup().get();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		shadowOf(paid).clickMenuItem(R.id.config_accept);
		// isResultValid always returns true, so accepting sets RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
	}

	/** A condition query gives the chosen fields (all without a choice) as variables; an unlicensed alpha is refused. */
	@Test
	public void conditionExposesChosenFields() {
		Condition config = new Condition(context, new Intent());
		// Only %fsvenue is chosen. The blurb names the field without the %fs prefix, which comes
		// from getVarNamePrefix.
		config.setFieldsToGet(new ArrayList<String>(Arrays.asList("%fsvenue")));
		config.setExtraStringBlurb();
		assertEquals("Fields To Get: venue", config.getStringExtra(IntentTaskerPlugin.EXTRA_BLURB));
		// putExtras(Intent) takes an Intent, so the condition's extras, including its field
		// choice, are copied into the query.
		Intent query = new Intent(BroadcastReceiverQuery.ACTION_QUERY_CONDITION).putExtras(config);
		// No reading has been set yet, so isConditionSatisfied is false.
		assertEquals(BroadcastReceiverQuery.RESULT_CONDITION_UNSATISFIED, query(query).getInt("code"));
		Reading reading = new Reading();
		reading.venue = "Cafe Uno";
		reading.points = 5;
		Condition.LAST.setUpdate(reading);
		Bundle result = query(query);
		assertEquals(BroadcastReceiverQuery.RESULT_CONDITION_SATISFIED, result.getInt("code"));
		// With a reading set, only the one chosen field becomes a variable, although points is
		// also filled.
		assertEquals(1, variables(result).size());
		assertEquals("Cafe Uno", variables(result).getString("%fsvenue"));
		// Dropping the plugin bundle removes the field choice, so every public field is given. The
		// Integer 5 arrives as the string "5".
		query.removeExtra(IntentTaskerPlugin.EXTRA_BUNDLE);
		assertEquals("5", variables(query(query)).getString("%fspoints"));
		Condition.alpha = true;
		// With alpha set and no licence, the same satisfied reading is answered as unsatisfied,
		// and a notification titled "Alpha version" is posted.
		assertEquals(BroadcastReceiverQuery.RESULT_CONDITION_UNSATISFIED, query(query).getInt("code"));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Alpha version", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	/** Every waiter gets null after the failed connection, and a later getter is not blocked. */
	@Test
	public void googleClientGetterHandsNullAfterFailure() throws Exception {
		// Callbacks may run on other threads, so the list is guarded by its own lock. The latch
		// counts 4, for 2 rounds times 2 waiters.
		final List<Object> results = new ArrayList<Object>();
		final CountDownLatch done = new CountDownLatch(4);
		for (int round = 0; round < 2; round++) {
			// Each round uses a new getter, so the second round checks that a getter created after
			// a failure still answers.
			GoogleApiClientGetter getter = new GoogleApiClientGetter(context, new Api[0], new Scope[0], true);
			for (int waiter = 0; waiter < 2; waiter++)
				getter.get(client -> {
					synchronized (results) {
						results.add(String.valueOf(client));
					}
					done.countDown();
				});
		}
		// If any callback never comes, await gives false after 10 seconds and the test fails
		// instead of hanging.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// String.valueOf turns a null client into "null", so all four entries compare equal
		// whatever the order.
		assertEquals(Arrays.asList("null", "null", "null", "null"), results);
	}

	/** The progress dialog shows, and once its action has run, is dismissed. */
	@Test
	public void progressDialogShowsAndIsDismissed() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Activity activity = Robolectric.buildActivity(FullMain.class).setup().get();
		// The action counts the latch down, which shows that show ran it.
		DialogProgress progress = DialogProgress.show(activity, "Syncing", "Please wait", done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		// A one-element array, because a lambda can only capture effectively final locals.
		final boolean[] after = new boolean[1];
		// finished must both dismiss the dialog and run the given action once the looper is idled.
		progress.finished(() -> after[0] = true);
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(after[0]);
	}

	/** The full build's licence check is refused by the stand-in and says so. */
	@Test
	public void fullBuildLicenceCheckIsRefused() {
		// The token is stored before the main screen starts, so the screen treats the user as
		// signed in.
		ActivityFsIntents.setTokenToPreferences(context, "TOKENA1");
		Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityFsIntents.checkLicense(main, true, false);
		idle();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License", shadowOf(licence).getTitle().toString());
		assertEquals(main.getString(R.string.text_not_licensed), shadowOf(licence).getMessage().toString());
		press(licence, AlertDialog.BUTTON_POSITIVE);
		// Accepting the licence dialog finishes the main screen.
		assertTrue(main.isFinishing());
	}

	private static void idle() {
		// Runs every task now queued on the main looper, such as posted dialog shows and local
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The click's follow-up work, such as a next dialog or an activity start, has run before
		// the caller checks it.
		idle();
	}

	/** The host's ordered query broadcast; its result extras, with the result code under "code". */
	private Bundle query(Intent query) {
		// A fresh receiver is registered just for this call and unregistered afterwards, so each
		// query builds a new Condition from its intent.
		BroadcastReceiver receiver = new Query();
		context.registerReceiver(receiver, new IntentFilter(BroadcastReceiverQuery.ACTION_QUERY_CONDITION), Context.RECEIVER_EXPORTED);
		final Bundle result = new Bundle();
		// This final receiver runs after Query. getResultExtras(true) makes an empty bundle when
		// none was set, so putAll never gets null. The code starts at 0 with no initial data.
		context.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result.putAll(getResultExtras(true));
				result.putInt("code", getResultCode());
			}
		}, null, 0, null, null);
		// The ordered broadcast is only delivered once the looper is idled.
		idle();
		context.unregisterReceiver(receiver);
		return result;
	}

	private static Bundle variables(Bundle result) {
		return result.getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE);
	}

	/** Touches the preference's entry in the screen's list and gives the activity it started. */
	private static Intent click(PreferenceActivity activity, int keyResId) {
		Object preference = activity.findPreference(activity.getString(keyResId));
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Null when the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** An app's main screen, with its own instructions. */
	public static class FullMain extends ActivityMainWithFullVersion {
		/**
		 * Static, so a test can set these before building the activity; isLite and hasTrial read
		 * them.
		 */
		static boolean lite = true;
		static boolean trial;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Shown on every create under the same key that fillInstructionToShow adds, so the
			// library counts it as this app's pending instruction.
			new DialogInstructions(this, "maininstr", "Instructions", "Add the plug-in in Tasker.", null, null).show();
		}

		@Override
		protected void fillInstructionToShow(ArrayList<String> arrayList) {
			arrayList.add("maininstr");
		}

		@Override
		protected void addExtrasToLogIntent(Intent intent) {
			intent.putExtra("from", "main");
		}

		public String getFullVersionPackage() {
			return "com.example.full";
		}

		public boolean hasInAppFull() {
			// In-app full version without a separate full package, so unlocking goes through the
			// buy screen.
			return true;
		}

		public boolean hasSeperateFullVersion() {
			return false;
		}

		public boolean isLite() {
			return lite;
		}

		public boolean hasTrial() {
			return trial;
		}

		public String getPublicKey() {
			return "KEY";
		}

		public int getLayoutResId() {
			return R.layout.fsintents;
		}
	}

	/** What the condition reports: its public fields become variables. */
	public static class Reading {
		/**
		 * Public fields become variables named with the prefix: venue as %fsvenue, points as
		 * %fspoints.
		 */
		public String venue;
		public Integer points;
	}

	/** A condition that holds once a reading was received. */
	public static class Condition extends IntentTaskerConditionPlugin {
		/**
		 * Static and shared by every Condition, so the new Condition that Query builds sees the
		 * reading that the test set.
		 */
		static final LastReceivedUpdate LAST = new LastReceivedUpdate(Reading.class);
		static boolean alpha;

		public Condition(Context context, Intent intent) {
			super(context, intent);
		}

		protected boolean isEvent() {
			return false;
		}

		protected Class<?> getConfigActivity() {
			return TaskerScreen.class;
		}

		protected LastReceivedUpdate getLastReceivedUpdate() {
			return LAST;
		}

		public String getVarNamePrefix() {
			return "fs";
		}

		public boolean isAlpha() {
			return alpha;
		}

		public boolean isConditionSatisfied() {
			// Holds as soon as any reading was set, whatever its fields.
			return LAST.getUpdate() != null;
		}
	}

	public static class Query extends BroadcastReceiverQuery {
		protected IntentTaskerConditionPlugin getConditionPlugin(Context context, Intent intent) {
			// A new condition is built from each query broadcast's intent.
			return new Condition(context, intent);
		}
	}

	/** The condition's edit screen, with in-app full version. */
	public static class TaskerScreen extends PreferenceActivitySingleInAppFullVersion<Condition> {
		protected int getLayoutId() {
			return R.layout.preferences_tasker;
		}

		protected boolean isResultValid(Condition taskerIntent) {
			return true;
		}

		protected Condition instantiateTaskerIntent() {
			return new Condition(this, new Intent());
		}

		protected Condition instantiateTaskerIntent(Intent intent) {
			return new Condition(this, intent);
		}

		protected void notifyException(Throwable ex) {
			// Throwing makes a library error fail the test instead of being reported quietly.
			throw new IllegalStateException(ex);
		}
	}
}
