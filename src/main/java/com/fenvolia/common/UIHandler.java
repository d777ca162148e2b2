package com.fenvolia.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main Looper, whatever thread creates it, so posted runnables run on the UI
 * thread.
 */
public class UIHandler extends Handler {

	public UIHandler() {
		super(Looper.getMainLooper());
	}
}
