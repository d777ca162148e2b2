// Stand-in for com.google.android.vending.licensing.LicenseChecker and the licence server it asks (not served).
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this app is licensed. The server here never licenses an app,
 * so every check is refused.
 */
public class LicenseChecker {
	/** The server's answer for an app that is not licensed. */
	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context) {
	}

	/**
	 * Answers at once, on the calling thread, with dontAllow.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
