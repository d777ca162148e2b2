/*
 * Exercises the three ways a token arrives against ApiStubServer: ActivityWebView's page redirect,
 * its manual-entry dialog, and ActivitySetToken's view link. Each path ends either with the token
 * stored in preferences and handed back, or with the INVALID toast and no token. The token check
 * runs off the main thread, so the tests poll with waitFor, which sleeps and idles the main looper
 * in turns. Counting GET requests to CHECKINS shows whether a token was sent to the API at all.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenvolia.intents.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Signing in through ActivityWebView (redirect, manual entry) and ActivitySetToken (link). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The API path the token check calls; its request count tells whether a token reached the API.
	 */
	private static final String CHECKINS = "/v2/users/self/checkins";
	/**
	 * Toast text shown both for a token the API rejects and for one refused without a request.
	 */
	private static final String INVALID = "Invalid token or Registration URL";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ApiStubServer.start();
		// Reset after start, so request counts and the recorded log hold only this test's calls.
		ApiStubServer.reset();
	}

	/**
	 * With no token the main screen opens sign-in; a pasted redirect URL gives its token,
	 * which the API accepts and the screen hands back.
	 */
	@Test
	public void manualEntryChecksAndHandsBackToken() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// With no token the main screen starts sign-in for a result; that same intent launches
		// ActivityWebView so its result can be fed back to main.
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		// Unconfigured, the main screen opens the settings too.
		if (!signIn.getComponent().getClassName().equals(ActivityWebView.class.getName()))
			signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityWebView.class.getName(), signIn.getComponent().getClassName());
		ActivityWebView activity = Robolectric.buildActivity(ActivityWebView.class, signIn).setup().get();
		// The token is the part after access_token= in the fragment of the pasted callback URL.
		enterManually(activity, "http://callback.example/fsintentsregcomplete.html#access_token=" + ApiStubServer.TOKEN_B);
		waitFor(activity::isFinishing);
		assertEquals(ApiStubServer.TOKEN_B, ActivityFsIntents.getTokenFromPreferences(context));
		// Exactly one check-ins request, so manual entry checks the token once with the API before
		// storing it.
		assertEquals(1, ApiStubServer.countRequests("GET", CHECKINS));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		assertEquals(ApiStubServer.TOKEN_B, shadowOf(activity).getResultIntent().getStringExtra(ActivityMain.AUTH_TOKEN));
		// Feeds sign-in's result back to main; main must stay open once it gets a token.
		shadowOf(main).receiveResult(signIn, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertFalse(main.isFinishing());
	}

	/** A token the API rejects is cleared; a malformed one is refused without asking the API. */
	@Test
	public void manualEntryRefusesRejectedAndMalformedTokens() throws Exception {
		ActivityWebView activity = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		// "UNKNOWN9" gets past the local check and is sent, and the API rejects it, so one request
		// is made and the token is cleared.
		enterManually(activity, "UNKNOWN9");
		// Waits on both the request count and the toast, because the rejection arrives
		// asynchronously after the request.
		waitFor(() -> ApiStubServer.countRequests("GET", CHECKINS) == 1 && INVALID.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ActivityFsIntents.getTokenFromPreferences(context));
		assertFalse(activity.isFinishing());

		// Clears the earlier INVALID toast so the next assert can only pass on a new one.
		ShadowToast.reset();
		enterManually(activity, "tokena1");
		assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
		assertNull(ActivityFsIntents.getTokenFromPreferences(context));
		// The count stays at 1, so "tokena1" was refused locally without a request.
		assertEquals(1, ApiStubServer.countRequests("GET", CHECKINS));
		assertFalse(activity.isFinishing());
	}

	/** The sign-in page's redirect is kept at once; with a token stored the screen just closes. */
	@Test
	public void redirectHandsBackTokenAndStoredTokenClosesScreen() {
		ActivityWebView activity = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		WebView webView = activity.findViewById(R.id.webview);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://foursquare.com/oauth2/authenticate"));
		// Simulates the page starting to load the callback URL; the screen finishes with TOKEN_A
		// straight away, with no waitFor and no API check.
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				ActivityWebView.CALLBACK_URL + "#access_token=" + ApiStubServer.TOKEN_A, null);
		assertTrue(activity.isFinishing());
		assertEquals(ApiStubServer.TOKEN_A, shadowOf(activity).getResultIntent().getStringExtra(ActivityMain.AUTH_TOKEN));

		// A second screen finds the token stored by the first and finishes without setting any
		// result.
		ActivityWebView again = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getResultIntent());
	}

	/** The browser's link stores a known token and opens the main screen; an unknown one is cleared. */
	@Test
	public void linkStoresTokenAndOpensMainScreen() throws Exception {
		// Known token: the screen stores it, starts ActivityMain and finishes.
		ActivitySetToken known = Robolectric.buildActivity(ActivitySetToken.class, link(ApiStubServer.TOKEN_A)).setup().get();
		waitFor(known::isFinishing);
		assertEquals(ApiStubServer.TOKEN_A, ActivityFsIntents.getTokenFromPreferences(context));
		assertEquals(ActivityMain.class.getName(), shadowOf(known).getNextStartedActivity().getComponent().getClassName());

		// An unknown token is checked, refused with the INVALID toast and cleared, and no activity
		// is started.
		ActivitySetToken unknown = Robolectric.buildActivity(ActivitySetToken.class, link("NOSUCHTOKEN")).setup().get();
		waitFor(unknown::isFinishing);
		assertNull(ActivityFsIntents.getTokenFromPreferences(context));
		assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unknown).getNextStartedActivity());
		// Two requests in all, one per link, so both links are checked with the API.
		assertEquals(2, ApiStubServer.countRequests("GET", CHECKINS));
	}

	private static Intent link(String token) {
		// Builds the ACTION_VIEW intent a browser sends for the callback URL, with the token in
		// the fragment.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(ActivityWebView.CALLBACK_URL + "#access_token=" + token));
	}

	/** Lets the page finish loading, opens the manual token dialog, types the text and presses Ok. */
	private static void enterManually(ActivityWebView activity, String text) {
		WebView webView = activity.findViewById(R.id.webview);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		activity.findViewById(R.id.buttonManualAccessToken).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what pressing Ok posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most about 10 seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 100 ms; the condition is checked before each sleep, so one that
		// already holds costs no wait.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The final check turns a timeout into a failure with a message.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
