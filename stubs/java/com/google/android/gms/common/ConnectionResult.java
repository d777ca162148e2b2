// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (served only as AARs).
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Why a connection failed, and the intent that resolves it (null when nothing can).
 */
public class ConnectionResult {
	/** Google Play services is not on the device. */
	public static final int SERVICE_MISSING = 1;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public PendingIntent getResolution() {
		return resolution;
	}
}
