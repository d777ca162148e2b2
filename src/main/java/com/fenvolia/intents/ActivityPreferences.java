/*
 * Builds the main settings screen from R.layout.preferences and wires listeners that keep
 * dependent preferences consistent. The share toggles follow the settings_fs checkbox. Text color
 * is disabled while old notification colors are on, and icon color is disabled while the icon
 * value is "1". Click listeners start a check-in history download and post a random test
 * notification. A change listener caps the delay time below the configured Wi-Fi venues' minimum
 * check interval, and Back backs up settings before finishing.
 */
package com.fenvolia.intents;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.format.Time;
import android.view.KeyEvent;

import com.fenvolia.common.dialogs.DialogOk;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.fsactions.FoursquareAction;
import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ActivityPreferences extends PreferenceActivity {
	/**
	 * Phrase pool for the test notification. The "last" entry is a marker that the click handler
	 * replaces with a message about the last saved venue, so it is never shown as written.
	 */
	private static ArrayList<String> notificationTestPhrases;
	/**
	 * Maps notification setting string resource ids to icon names. Two ids share "driveby" and two
	 * share "cooldown". It is public and static, and the static block below fills it once when the
	 * class loads.
	 */
	public static HashMap<Integer, String> iconPreferencesCorrespondence;
	static {
		notificationTestPhrases = new ArrayList<String>();
		notificationTestPhrases.add("Hello. This is your captain speaking. Thank you for using FsIntents.");
		notificationTestPhrases.add("That tickles!");
		notificationTestPhrases.add("Ouch, that hurts!");
		notificationTestPhrases.add("Wow, smooth skin...");
		notificationTestPhrases.add("You've got the touch!");
		notificationTestPhrases.add("Testing 1 2 3");
		notificationTestPhrases.add("I will do your bidding, my liege.");
		notificationTestPhrases.add("Leave all your check-in needs to me!");
		notificationTestPhrases.add("Don't forget you can activate drive or walk by prevention!");
		notificationTestPhrases.add("Great Scott!");
		notificationTestPhrases.add("Foursquare? Where we're checking in we don't need Foursquare!");
		notificationTestPhrases.add("Why don't you make like a tree and check-in already?!");
		notificationTestPhrases.add("Buy FsIntents Full and AutoBarcode is yours for free!!");
		notificationTestPhrases.add("last");
		
		iconPreferencesCorrespondence = new HashMap<Integer, String>();
		iconPreferencesCorrespondence.put(R.string.settings_notification_cooldown, "cooldown");
		iconPreferencesCorrespondence.put(R.string.settings_notification_check_duplicate, "dbl");
		iconPreferencesCorrespondence.put(R.string.settings_notification_duplicate_checkin, "double_miss");
		iconPreferencesCorrespondence.put(R.string.settings_notification_drive_by_before, "driveby");
		iconPreferencesCorrespondence.put(R.string.settings_notification_drive_by_status, "driveby");
		iconPreferencesCorrespondence.put(R.string.settings_notification_drive_by_after, "driveby_hold");
		iconPreferencesCorrespondence.put(R.string.settings_notification_delay_wifi_checkin, "cooldown");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		
		// Syncs the share toggles with the stored checkbox state before the listener is attached,
		// because the listener only fires on later changes.
		CheckBoxPreference prefFs = (CheckBoxPreference)findPreference(getString(R.string.settings_fs));
		manageSharePreferences(prefFs.isChecked());
		prefFs.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObj) {
				Boolean newValue = (Boolean)newValueObj;
				manageSharePreferences(newValue);
				return true;
			}			
		});

		final ListPreference textColor = (ListPreference)findPreference(getString(R.string.settings_notification_text_color));
		final CheckBoxPreference prefOldNotifications = (CheckBoxPreference)findPreference(getString(R.string.settings_notification_old_notification_colors));
		// Sets the initial enabled state from the stored value; the listener below keeps it in
		// step after that.
		textColor.setEnabled(!prefOldNotifications.isChecked());
		prefOldNotifications.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObj) {
				Boolean newValue = (Boolean)newValueObj;
				textColor.setEnabled(!newValue);
				return true;
			}			
		});
		
		final ListPreference prefNotificationIcon = (ListPreference)findPreference(getString(R.string.settings_notification_icon));
		final ListPreference prefNotificationIconColor = (ListPreference)findPreference(getString(R.string.settings_notification_icon_color));
		// getValue() must not be null here, so the icon list needs a stored or default value
		// before this screen opens.
		prefNotificationIconColor.setEnabled(!prefNotificationIcon.getValue().equals("1"));
		prefNotificationIcon.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newValueString = (String)newValue;
				prefNotificationIconColor.setEnabled(!newValueString.equals("1"));
				return true;
			}			
		});
		Preference prefGetHistory = findPreference(getString(R.string.settings_get_history));
		prefGetHistory.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ActivityFsIntents.downloadCheckinHistory(getBaseContext(), true);
				return true;
			}			
		});
		
		final Time now = new Time(); 
		now.setToNow();	
		// Seeded from the current wall-clock millis once per onCreate. The same generator serves
		// every later click on the test preference.
		final Random r = new Random(now.toMillis(false));
		Preference testNotification = findPreference(getString(R.string.settings_test_notification));
		testNotification.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With 14 phrases, nextInt gives 0 to 13, so each phrase, including the "last"
				// marker, is equally likely.
				int randomNumber = r.nextInt(notificationTestPhrases.size());
				String notificationText = notificationTestPhrases.get(randomNumber);
				
				if(notificationText.equals("last")){
					String lastVenueID = ActivityFsIntents.getPreference(getBaseContext(), FoursquareAction.LAST_VENUE_ID);
					// With no stored last venue id, the fallback text invites a first check-in.
					// Otherwise the saved name for that id is formatted into the message.
					if(lastVenueID!=null){
						String lastVenueName = ActivityFsIntents.getSavedVenueName(getBaseContext(),lastVenueID);
						notificationText = String.format("I hope you enjoyed your stay at %s.", lastVenueName);
					}else{
						notificationText = "Why haven't you checked in with FsIntents yet? What are you waiting for??";
					}
				}

				ActivityFsIntents.notify(getBaseContext(), notificationText);
				return true;
			}
			
		});
		
		final EditTextPreference delayTimePref = (EditTextPreference)this.findPreference(getString(R.string.settings_delay_time));
		delayTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Read on every change, so edits to the Wi-Fi venues apply without reopening this
				// screen.
				int wifiMinScanInterval = WifiVenues.getConfiguredWifiVenues(ActivityPreferences.this).getMinCheckInterval();
				Integer delayTime;
				try {
					delayTime = Integer.parseInt((String)newValue);
				} catch (NumberFormatException e) {
					// An empty or non-numeric entry is refused, and the stored delay stays.
					return false;
				}
				// The delay must stay strictly below the scan interval. With an interval of 10,
				// entering 10 or 15 stores 9 instead and shows a dialog explaining why.
				if(delayTime>=wifiMinScanInterval){
					int newValueInt = wifiMinScanInterval - 1 ;
						DialogOk.show(ActivityPreferences.this,  "Info", "Wifi Near delay can't be bigger than the Wifi Scan interval which is " + wifiMinScanInterval + " minutes.\n\nSetting to "+newValueInt+" minutes.");
						// Returning false discards the typed value, so the capped value is written
						// by hand to both the preference's text and its stored setting.
						delayTimePref.setText(Integer.toString(newValueInt));
						ActivityFsIntents.setScreenPreference(ActivityPreferences.this, R.string.settings_delay_time, newValueInt);
						return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Enables the settings_tw and settings_fb checkboxes only while settings_fs is on. Turning it
	 * off also unchecks both, so neither stays selected while disabled.
	 */
	private void manageSharePreferences(boolean newValue) {
		
		CheckBoxPreference prefFb = (CheckBoxPreference)findPreference(getString(R.string.settings_fb));
		CheckBoxPreference prefTw = (CheckBoxPreference)findPreference(getString(R.string.settings_tw));		

		
		prefTw.setEnabled(newValue);
		prefFb.setEnabled(newValue);		
		if(!newValue)
		{
			prefTw.setChecked(newValue);
			prefFb.setChecked(newValue);
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first Back event, with repeat count 0, is intercepted. Held-key repeats and
	    // other keys go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	// Settings are backed up before finish(), so changes made on this screen are included.
	    	ActivityFsIntents.backupSettings(this);
	    	this.finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}
