/*
 * An action-plugin intent whose only stored setting is a string value under the
 * settings_tasker_wifi_near key. fire does nothing, and getConfigActivity returns no class. The
 * label shows the display name that matches the stored value.
 */
package com.fenvolia.intents.entities;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.action.Action;
import com.fenvolia.common.tasker.IntentTaskerActionPlugin;
import com.fenvolia.intents.library.R;

@SuppressWarnings("serial")
public class IntentChooseSettingsTasker extends IntentTaskerActionPlugin {

	public IntentChooseSettingsTasker(Context context) {
		super(context);
	}
	public IntentChooseSettingsTasker(Intent intent) {
		super(intent);
	}
	public IntentChooseSettingsTasker(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	public void fire(Action<Boolean> returnAction) {
		//No action
	}

	@Override
	public void setExtraStringBlurb() {
		setExtraStringBlurb("Wifi Near: " + getDescFromValue(R.string.settings_tasker_wifi_near));
	}

	/**
	 * Maps a stored value to its display name by index: if settingsTaskerValues[i] equals the
	 * value, settingsTaskerNames[i] is returned. A null value or no match returns null, and the
	 * label then reads "Wifi Near: null".
	 */
	private String getDescFromValue(int key) {
		String[] strings = context.getResources().getStringArray(
				R.array.settingsTaskerNames);
		String[] strings2 = context.getResources().getStringArray(
				R.array.settingsTaskerValues);
		String value = getTaskerValue(key);
		String taskerDesc = null;
		if(value!=null) {
			for (int i = 0; i < strings.length; i++) {
				if(value.equals(strings2[i])) {
					taskerDesc = strings[i];
					break;
				}
			}
		}
		return taskerDesc;
	}

	@Override
	protected void addKeysToList() {
		addStringKey(R.string.settings_tasker_wifi_near);
	}

	@Override
	protected Class<?> getConfigActivity() {
		return null;
	}

	public String getWifiNear() {
		return getTaskerValue(R.string.settings_tasker_wifi_near);
	}

}
