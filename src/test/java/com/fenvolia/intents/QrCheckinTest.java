/*
 * Tests ActivityQrCheckin against a barcode scanner that it reaches through IntentIntegrator.
 * Setup registers a resolvable scan activity, so the activity's request is started directly. Each
 * test then answers that request through scan(). A scanned check-in link must start an activity
 * that resolves to ActivityCheckin, and running that activity must post the venue and shout to
 * ApiStubServer. Other text is refused with a toast, and a cancelled scan closes without starting
 * anything.
 */
package com.fenvolia.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** QR check-in (ActivityQrCheckin) with the barcode scanner's result. */
@RunWith(RobolectricTestRunner.class)
public class QrCheckinTest {
	/**
	 * Venue id that must appear in the posted check-in body.
	 */
	private static final String CAFE = "52f0a1b2c3d4e5f601000001";
	private Application app;

	@Before
	public void installScanner() {
		ApiStubServer.start();
		ApiStubServer.reset();
		app = RuntimeEnvironment.getApplication();
		ActivityFsIntents.setTokenToPreferences(app, ApiStubServer.TOKEN_A);
		// Without a ResolveInfo for the SCAN action with the default category, the integrator
		// would find no scanner to start and the request checked in scan() would not be recorded.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
	}

	/** A scanned check-in link opens ActivityCheckin, which checks in at the stand-in. */
	@Test
	public void scannedLinkChecksIn() throws Exception {
		ActivityQrCheckin qr = Robolectric.buildActivity(ActivityQrCheckin.class).setup().get();
		// The plus in the query decodes to a space, which the later "Hello QR" check relies on.
		scan(qr, "fsintents://checkin/?venue=" + CAFE + "&shout=Hello+QR", Activity.RESULT_OK);
		assertTrue(qr.isFinishing());
		Intent link = shadowOf(qr).getNextStartedActivity();
		// Resolving with MATCH_DEFAULT_ONLY checks which activity the link actually reaches,
		// whether the intent names a component or is matched by a filter.
		assertEquals(ActivityCheckin.class.getName(),
				app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

		Robolectric.buildActivity(ActivityCheckin.class, link).setup();
		CheckinHistoryTest.runCheckin(shadowOf(app).getNextStartedService());
		String log = ApiStubServer.requests();
		assertTrue(log, log.contains("\"venueId\":\"" + CAFE + "\"") && log.contains("\"shout\":\"Hello QR\""));
	}

	/** Other scanned text is refused with a toast; a cancelled scan just closes. */
	@Test
	public void otherTextIsRefused() {
		ActivityQrCheckin qr = Robolectric.buildActivity(ActivityQrCheckin.class).setup().get();
		scan(qr, "https://example.com/checkin/", Activity.RESULT_OK);
		assertEquals("No Check-in url detected", ShadowToast.getTextOfLatestToast());
		assertTrue(qr.isFinishing());
		assertNull(shadowOf(qr).getNextStartedActivity());

		ActivityQrCheckin cancelled = Robolectric.buildActivity(ActivityQrCheckin.class).setup().get();
		scan(cancelled, null, Activity.RESULT_CANCELED);
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		// Counts toasts across both cases: one from the refused text, none from the cancel.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Answers the scanner request that the activity started with the scanned text. */
	private static void scan(Activity qr, String text, int resultCode) {
		// The scan request is recorded both as a for-result start and as a plain start.
		ShadowActivity.IntentForResult request = shadowOf(qr).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
		// Besides checking they match, this consumes the plain start, so a later
		// getNextStartedActivity in the test sees only the activity's own next start.
		assertEquals(request.intent, shadowOf(qr).getNextStartedActivity());
		Intent result = new Intent();
		// Without text the result carries no extras, as a cancelled scan would.
		if (text != null)
			result.putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		shadowOf(qr).receiveResult(request.intent, resultCode, result);
		// Runs work posted to the main looper while the result is handled, such as toasts and
		// finishing, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
