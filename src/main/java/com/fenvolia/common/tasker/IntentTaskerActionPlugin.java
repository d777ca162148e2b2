package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.action.Action;

/**
 * Base for Locale/Tasker action (setting) plug-ins: what the host fires.
 */
public abstract class IntentTaskerActionPlugin extends IntentTaskerPlugin {

	public IntentTaskerActionPlugin(Context context) {
		super(context);
	}

	public IntentTaskerActionPlugin(Intent originalIntent) {
		super(originalIntent);
	}

	public IntentTaskerActionPlugin(Context context, Intent originalIntent) {
		super(context, originalIntent);
	}

	/**
	 * Carries out the configured action; returnAction gets whether it succeeded.
	 */
	public abstract void fire(Action<Boolean> returnAction);
}
