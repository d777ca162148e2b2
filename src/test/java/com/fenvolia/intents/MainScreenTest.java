/*
 * Drives the launcher's main screen (ActivityMain) through Robolectric and checks what it shows
 * and what it starts. The first test fills in the seven instruction tiles, renders the whole
 * window to a PNG under target/screenshots and prints every non-empty text. Tile clicks and
 * options-menu items are each checked by reading the next intent the activity queued. The app's
 * stored preferences persist across the activities built within one test. Storing a token and
 * opening ActivityPreferences beforehand (startSignedInAndConfigured) is what stops the main
 * screen from redirecting to settings, and what lets its instruction dialogs appear in order
 * across repeated starts.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolia.intents.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The main screen, started by the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/**
	 * Checks that each tile has a drawable and a non-empty label, then renders the window at a
	 * fixed 480 by 800 pixels so the saved screenshot has the same size on every run.
	 */
	@Test
	public void startsMainScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Each id is a tile container whose children share the ids image and text, so the lookups
		// inside the loop search one tile's subtree rather than the whole window.
		int[] tiles = {R.id.instructionsTaskerLocale, R.id.instructionsWifi, R.id.instructionsShortcut, R.id.instructions2Step,
				R.id.instructionsQr, R.id.instructionsVoice, R.id.instructionsFolder};
		for (int tile : tiles) {
			View view = activity.findViewById(tile);
			assertNotNull(((ImageView) view.findViewById(R.id.image)).getDrawable());
			assertTrue(((TextView) view.findViewById(R.id.text)).getText().length() > 0);
		}
		// EXACTLY forces the 480 by 800 size whatever the content asks for, matching the bitmap
		// below; draw needs a measured and laid-out tree to place anything.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; the result of mkdirs is ignored, so a
		// directory that cannot be made shows up as an exception from FileOutputStream.
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
	}

	/** The touchable tiles open Tasker (its install page while it is absent), wifi, 2-step, QR and voice. */
	@Test
	public void tilesOpenTheirScreens() {
		Activity activity = startSignedInAndConfigured();
		// No package with that name is installed yet, so this tile yields a store details link for
		// the package instead of a launch intent.
		assertEquals("market://details?id=net.dinglisch.android.taskerm", clickTile(activity, R.id.instructionsTaskerLocale).getDataString());
		assertEquals(ActivityWifiCheckins.class.getName(), clickTile(activity, R.id.instructionsWifi).getComponent().getClassName());
		assertEquals(ActivityTwoStepCheckin.class.getName(), clickTile(activity, R.id.instructions2Step).getComponent().getClassName());
		assertEquals("http://downloads.example/u/qr.html", clickTile(activity, R.id.instructionsQr).getDataString());
		assertEquals(ActivityCheckinVoiceSetup.class.getName(), clickTile(activity, R.id.instructionsVoice).getComponent().getClassName());
		// Installing the package only after the activity is running shows that the tile decides
		// between the store link and the launch when it is clicked, not when the screen is built.
		PackageInfo tasker = new PackageInfo();
		tasker.packageName = "net.dinglisch.android.taskerm";
		shadowOf(activity.getPackageManager()).installPackage(tasker);
		assertEquals("net.dinglisch.android.taskerm.Tasker", clickTile(activity, R.id.instructionsTaskerLocale).getComponent().getClassName());
	}

	/** The five entries of the options menu open their screens. */
	@Test
	public void optionsMenuOpensItsScreens() {
		Activity activity = startSignedInAndConfigured();
		int[] items = {R.id.config_wifi, R.id.config_settings, R.id.config_history, R.id.config_voice_checkins, R.id.config_import_export};
		Class<?>[] screens = {ActivityWifiCheckins.class, ActivityPreferences.class, ActivityCheckinHistory.class, ActivityCheckinVoiceSetup.class,
				ActivityImportExportSettings.class};
		// items and screens are parallel arrays, so the entry at index i must open the screen at
		// the same index.
		for (int i = 0; i < items.length; i++) {
			// Invokes the menu item as if it had been chosen from the options panel; the assertion
			// requires the activity to report it as handled.
			assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, items[i], 0));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** An app whose settings were never opened opens them first; once opened, it no longer does. */
	@Test
	public void unconfiguredAppOpensSettingsFirst() {
		// Only the token is stored and settings are never opened, so this first start must send
		// the user to ActivityPreferences.
		ActivityFsIntents.setTokenToPreferences(RuntimeEnvironment.getApplication(), ApiStubServer.TOKEN_A);
		Activity first = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent settings = shadowOf(first).getNextStartedActivity();
		assertEquals(ActivityPreferences.class.getName(), settings.getComponent().getClassName());
		// Running the settings screen with the very intent it received counts as opening it, which
		// is what the second start checks for.
		Robolectric.buildActivity(ActivityPreferences.class, settings).setup();
		Activity second = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Null means the second start queued no activity at all.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	/** The settings instructions show at the first start, the Facebook offer at the next, then neither. */
	@Test
	public void instructionDialogsShowOncePerKey() {
		Activity activity = startSignedInAndConfigured();
		// startSignedInAndConfigured already started the main screen once; the shown-dialog list
		// accumulates across starts in this test, so the counts are running totals of 1, then 2,
		// then still 2.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.instructions_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("FsIntents on Facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/** Signs in and opens the settings once, as a configured user has, then starts the main screen. */
	private static Activity startSignedInAndConfigured() {
		ActivityFsIntents.setTokenToPreferences(RuntimeEnvironment.getApplication(), ApiStubServer.TOKEN_A);
		Robolectric.buildActivity(ActivityPreferences.class).setup();
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	/**
	 * Each call to getNextStartedActivity consumes one queued intent, so an earlier start that was
	 * never read would be returned here in place of this tile's intent.
	 */
	private static Intent clickTile(Activity activity, int tile) {
		activity.findViewById(tile).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Pre-order walk of the view tree that prints texts of TextView subclasses too, skipping empty
	 * ones.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
