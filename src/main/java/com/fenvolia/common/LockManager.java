package com.fenvolia.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * One process-wide CPU wake lock. It is not reference counted, so several acquires need one
 * release, and releasing it while it is not held does nothing.
 */
public class LockManager {
	private static final String TAG = "com.fenvolia.common:cpulock";
	private static PowerManager.WakeLock cpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) {
		if (cpuWakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			cpuWakeLock.setReferenceCounted(false);
		}
		cpuWakeLock.acquire();
	}

	public static synchronized void releaseCpuLock() {
		if (cpuWakeLock != null && cpuWakeLock.isHeld())
			cpuWakeLock.release();
	}
}
