/*
 * Settings screen for a single check-in, loaded from R.layout.preferences_single and titled with
 * the current check-in label. It locks the settings_drive_walk_by_choose_single list while the
 * global settings_drive_walk_by flag is off. It preselects the label text for editing and ties the
 * settings_fb_single and settings_tw_single toggles to settings_fs_single. Back returns RESULT_OK
 * to the caller.
 */
package com.fenvolia.intents;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.fenvolia.intents.library.R;

public class ActivityPreferencesSingle extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences_single);
		
		setTitle(ActivityFsIntents.getCheckinLabel(this));
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads the flag from the default shared preferences and treats an unset flag as false, so
		// the list is locked unless prevention was explicitly turned on.
		boolean preventionActive = sharedPreferences.getBoolean(getString(R.string.settings_drive_walk_by), false);
		if(!preventionActive){
			ListPreference listPref = (ListPreference)findPreference(getString(R.string.settings_drive_walk_by_choose_single));
			listPref.setEnabled(false);
			// Clears the chosen entry as well as disabling the list.
			listPref.setValue(null);
		}
		
		final EditTextPreference textLabel = (EditTextPreference)findPreference(getString(R.string.settings_checkin_label));
		final EditText text = textLabel.getEditText();
		text.selectAll();
		text.requestFocus();
		text.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the first tap selects all the text. Later taps leave the cursor where the
				// user puts it, because textClicked then stays true.
				if(!textClicked)
					text.selectAll();
				textClicked = true;
			}

		});		

		
		CheckBoxPreference prefFs = (CheckBoxPreference)findPreference(getString(R.string.settings_fs_single));
		manageSharePreferences(prefFs.isChecked());
		prefFs.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObj) {
				Boolean newValue = (Boolean)newValueObj;
				manageSharePreferences(newValue);
				return true;
			}			
		});

	}

	/**
	 * Set by the label field's click listener; it starts false for each new activity instance.
	 */
	private boolean textClicked = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	// RESULT_OK is returned on every Back press, whether or not anything changed.
	    	setResult(RESULT_OK);
	    	this.finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void manageSharePreferences(boolean newValue) {
		
		CheckBoxPreference prefFb = (CheckBoxPreference)findPreference(getString(R.string.settings_fb_single));
		CheckBoxPreference prefTw = (CheckBoxPreference)findPreference(getString(R.string.settings_tw_single));		

		
		prefTw.setEnabled(newValue);
		prefFb.setEnabled(newValue);		
		if(!newValue)
		{
			prefTw.setChecked(newValue);
			prefFb.setChecked(newValue);
		}
		
	}	
}
