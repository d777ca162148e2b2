/*
 * Preference screen that edits an IntentChooseSettingsTasker through PreferenceActivitySingle. It
 * supplies the layout, builds the intent either new or from an incoming intent, and hands
 * exceptions to ServiceCheckin.
 */
package com.fenvolia.intents;

import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.common.tasker.PreferenceActivitySingle;
import com.fenvolia.intents.entities.IntentChooseSettingsTasker;
import com.fenvolia.intents.library.R;

public class ActivityChooseSettingsTasker extends PreferenceActivitySingle<IntentChooseSettingsTasker> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.preferences_tasker;
	}

	@Override
	protected boolean isResultValid(IntentChooseSettingsTasker taskerIntent) {
		// No validation is done, so every configured result is accepted.
		return true;
	}

	@Override
	protected IntentChooseSettingsTasker instantiateTaskerIntent() {
		return new IntentChooseSettingsTasker(this);
	}

	@Override
	protected IntentChooseSettingsTasker instantiateTaskerIntent(Intent intent) {
		return new IntentChooseSettingsTasker(this,intent);
	}

	@Override
	protected void notifyException(Throwable ex) {
		ServiceCheckin.notifyException(this, ex);
	}
}
