// Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback of the licence verification library (not served).
package com.google.android.vending.licensing;

/**
 * The answer of a licence check.
 */
public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
