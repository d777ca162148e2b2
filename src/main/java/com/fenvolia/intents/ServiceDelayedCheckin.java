package com.fenvolia.intents;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenvolia.common.LockManager;
import com.fenvolia.intents.delayed.DelayedCheckin;
import com.fenvolia.intents.delayed.DelayedWifiNearCheckin;
import com.fenvolia.intents.entities.IntentCheckinTasker;

/**
 * Runs a delayed check-in when its alarm fires: the DelayedCheckin kind named in the DELAY_INFO
 * bundle checks whether its condition still holds and checks in if so. Then the CPU lock that
 * BroadcastReceiverDelayedCheckin took is released and the service stops.
 */
public class ServiceDelayedCheckin extends Service {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Bundle delayInfo = intent.getBundleExtra(DelayedCheckin.DELAY_INFO);
		DelayedCheckin delayedCheckin = null;
		// DelayedCheckin.DELAY_TYPE is the key, DelayedWifiNearCheckin.DELAY_TYPE the value.
		if (DelayedWifiNearCheckin.DELAY_TYPE.equals(delayInfo.getString(DelayedCheckin.DELAY_TYPE)))
			delayedCheckin = new DelayedWifiNearCheckin();
		if (delayedCheckin == null) {
			stopAndReleaseCpuLock(startId);
			return START_NOT_STICKY;
		}
		delayedCheckin.init(this, new IntentCheckinTasker(this, intent));
		final Runnable stop = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(this);
				stopAndReleaseCpuLock(startId);
			}
		};
		delayedCheckin.checkAndcheckin(stop);
		// The Wifi scan does not run its end callback when scanning is off, so like ServiceScanWifi
		// the service stops after 30 seconds at the latest.
		handler.postDelayed(stop, 30000);
		return START_NOT_STICKY;
	}

	private void stopAndReleaseCpuLock(int startId) {
		LockManager.releaseCpuLock();
		stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
