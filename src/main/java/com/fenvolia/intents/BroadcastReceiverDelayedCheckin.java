/*
 * Takes a CPU wake lock and forwards the received intent, extras included, to
 * ServiceDelayedCheckin so that service carries out the checkin.
 */
package com.fenvolia.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.LockManager;

public class BroadcastReceiverDelayedCheckin extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LockManager.acquireCpuWakeLock(context);
		intent.setClass(context, ServiceDelayedCheckin.class);
		context.startService(intent);
		
	}

}
