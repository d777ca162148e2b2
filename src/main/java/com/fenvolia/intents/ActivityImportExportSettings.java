/*
 * Builds a fixed list of settings to persist and runs a screen that imports, exports or deletes
 * them through a SettingsManager. The screen also lists check-in history so that a venue can
 * become a home screen shortcut. getScreenSettings fills one static list on first use, and every
 * import, export and delete works from that list. onStart loads history into a ListView
 * asynchronously and wires the three buttons to importExport. importExport runs the chosen
 * SettingsManager action on a background thread while holding the SettingsManager class lock.
 * Tapping a history row either asks for a label or uses the venue name, then createShortcut
 * broadcasts the install request.
 */
package com.fenvolia.intents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvolia.intents.ActivityFsIntents.Action;
import com.fenvolia.intents.adapters.CheckinSelectFromHistoryAdapter;
import com.fenvolia.intents.controls.ControlSelectHistoryItem;
import com.fenvolia.intents.entities.FsVenues;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.SettingsManager;
import com.fenvolia.intents.entities.SettingsManager.Setting;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

import java.util.ArrayList;

public class ActivityImportExportSettings extends Activity {
	/**
	 * Static and public, so the list is built once per process and shared by every instance; the
	 * Context given on the first call is the one every Setting is built with, and later calls
	 * ignore their argument.
	 */
	public static ArrayList<Setting> screenSettings;	
	/**
	 * Synchronized on the class so two threads calling together cannot both see null and build two
	 * lists; after the first call the same list object is returned each time.
	 */
	public static synchronized ArrayList<Setting> getScreenSettings(Context context) {
	if (screenSettings == null) {
			screenSettings = new ArrayList<SettingsManager.Setting>();
			// Add preferences to persist
			screenSettings.add(new Setting(context, R.string.settings_duplicate_checkins, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_cooldown, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_delay_time, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_test_mode, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_drive_walk_by, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_drive_walk_by_choose, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_drive_by_time, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_walk_by_time, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_old_notification_colors, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_text_color, Setting.STRING_TYPE));				
			screenSettings.add(new Setting(context, R.string.settings_notification_icon, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_icon_color, Setting.STRING_TYPE));
			
			// Notification entries come in pairs: a boolean toggle followed by the string setting
			// for its sound.
			screenSettings.add(new Setting(context, R.string.settings_notification_connecting, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_connecting_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_checkin, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_checkin_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_unknown_error, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_unknown_error_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_check_duplicate, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_check_duplicate_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_duplicate_checkin, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_duplicate_checkin_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_cooldown, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_cooldown_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_before, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_before_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_status, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_status_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_after, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_drive_by_after_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_download_history, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_download_history_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_download_history_done, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_download_history_done_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_scheduling_wifi_scan, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_scheduling_wifi_scan_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_delay_wifi_checkin, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_delay_wifi_checkin_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_getting_location, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_getting_location_sound, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_notification_permanent, Setting.BOOL_TYPE));
			
			screenSettings.add(new Setting(context, R.string.settings_clear_cooldowns_on_check_in, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_fs, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_shout, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_fb, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_tw, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_live_folder_active, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_get_history, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_ignore_certificates, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_voice_commands, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_enable_wifi_on_scans, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, R.string.settings_auto_backup, Setting.BOOL_TYPE));
			// The refresh interval is the only INT_TYPE entry in the list.
			screenSettings.add(new Setting(context, R.string.setting_auto_refresh_venue_select_interval, Setting.INT_TYPE));
			screenSettings.add(new Setting(context, R.string.setting_auto_refresh_venue_select, Setting.BOOL_TYPE));
			
			// Add other things to persist
			screenSettings.add(new Setting(context, WifiVenues.PREF_WIFI_VENUES, Setting.STRING_TYPE));
			// These last entries use key constants from other classes instead of resource ids, so
			// the wifi venue data, history and two wifi screen flags are handled alongside the
			// preferences.
			screenSettings.add(new Setting(context, ActivityFsIntents.HISTORY, Setting.STRING_TYPE));
			screenSettings.add(new Setting(context, ActivityWifiCheckins.SHOW_DIALOG, Setting.BOOL_TYPE));
			screenSettings.add(new Setting(context, ActivityWifiCheckins.WIFI_SCANS_SETTING, Setting.BOOL_TYPE));
		}
		
		return screenSettings;
	}
	/**
	 * Holds the dialog from the latest importExport call; nothing in this class reads it back.
	 */
	ProgressDialog mProgress;
	/**
	 * onStart runs each time the activity becomes visible, so the layout, history load and
	 * listeners are rebuilt on every return to this screen, not only on first creation.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_import_export);
		final ListView listHistory = (ListView) findViewById(R.id.listViewHistory);
		// Dismissed in the history callback below, once the adapter has been set.
		final ProgressDialog progress = ProgressDialog.show(ActivityImportExportSettings.this, "Please wait", "Getting check-in history...");
		// The list stays empty until the callback delivers the FsVenues result and wraps it in the
		// adapter.
		ActivityFsIntents.getCheckinHistory(ActivityImportExportSettings.this, true, new Action<FsVenues>() {
			@Override
			public void run(FsVenues result) {
				CheckinSelectFromHistoryAdapter adapter = new CheckinSelectFromHistoryAdapter(ActivityImportExportSettings.this, result);
				listHistory.setAdapter(adapter);
				progress.dismiss();				
			}
		});
		// The listener is set before history arrives; an empty list has no rows to tap, so it only
		// fires once the adapter is in place.
		listHistory.setOnItemClickListener(new OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        // The cast relies on the adapter supplying a ControlSelectHistoryItem view for each
	        // row.
	        final ControlSelectHistoryItem item = (ControlSelectHistoryItem) v;	            
	        final String venueId = item.getItem().getVenueId();
	        // The checkbox is read at tap time, so toggling it affects the next tap without
	        // reloading the list.
	        CheckBox checkBoxManualLabels = (CheckBox) findViewById(R.id.checkboxManualLabels);
	        if (checkBoxManualLabels.isChecked()) {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(ActivityImportExportSettings.this);
	 
	        	alert.setTitle("Set Label");
	        	alert.setMessage("Set shortcut label that will appear on homescreen");
	        	// Set an EditText view to get user input 
	        	final EditText input = new EditText(ActivityImportExportSettings.this);
	        	alert.setView(input);
			
	        	// Whatever the user typed, empty text included, becomes the shortcut label.
	        	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			String value = input.getText().toString();
	        			createShortcut(item, venueId, value);
	        		}
	        	});
			
	        	// Cancel creates no shortcut.
	        	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        		  // Canceled.
	        		}
	        	});

	        	alert.show();
	        } else {
	        	// Without manual labels, the venue name from the history item becomes the label.
	        	createShortcut(item, venueId, item.getItem().getVenueName());
	        }
	        }
	      });
		findViewById(R.id.buttonImport).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				importExport("Importing", new Action<SettingsManager>() {					
					@Override
					public void run(SettingsManager result) {
						try {
							boolean imported = result.importSettings();
							// Runs whether importSettings returned true or false; that result only
							// picks which message the user sees.
							WifiVenues.resetConfiguredVenues();
							if (imported) {
								ActivityFsIntents.notify(ActivityImportExportSettings.this,  "Importing settings complete.");
							}
							else {
								// The message names SettingsManager.file so the user can check
								// that path.
								ActivityFsIntents.notify(ActivityImportExportSettings.this,  "Importing settings failed. Check if file exists: " + SettingsManager.file);
							}
						} catch (Exception e) {
							// Exceptions from the import are reported here, so the catch in
							// importExport only sees failures outside this block.
							ServiceCheckin.notifyException(ActivityImportExportSettings.this, e);							
						}
					}
				});
			}
		});
		
		findViewById(R.id.buttonExport).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				importExport("Exporting", new Action<SettingsManager>() {					
					@Override
					public void run(SettingsManager result) {
						try {
							result.exportSettingsPersistent();
							// On success the message names SettingsManager.file as the place the
							// settings were written.
							ActivityFsIntents.notify(ActivityImportExportSettings.this, "Exporting settings complete. Settings saved in " + SettingsManager.file);
						} catch (Exception e) {							
							ServiceCheckin.notifyException(ActivityImportExportSettings.this, e);
						}
					}
				});
			}
		});
		
		findViewById(R.id.buttonDelete).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				importExport("Deleting", new Action<SettingsManager>() {					
					@Override
					public void run(SettingsManager result) {
						try {
							// Only an exception produces a message here; a successful delete shows
							// none.
							result.deleteSettingsPersistent();
						} catch (Exception e) {							
							ServiceCheckin.notifyException(ActivityImportExportSettings.this, e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shows an indeterminate, cancelable progress dialog, for example "Importing Settings...". The
	 * action then runs on a new thread, so its code runs off the UI thread. mProgress is a field,
	 * so a second call overwrites the first dialog's reference; each thread dismisses its own
	 * dialog, and runs one at a time on the settings file.
	 */
	private void importExport(String doingWhat, final Action<SettingsManager> run) {
		// The two true arguments make the dialog indeterminate and cancelable; cancelling only
		// hides it and does not stop the thread started below.
		final ProgressDialog progress = mProgress = ProgressDialog.show(this, "Please wait", doingWhat + " Settings...", true, true);
		new Thread() {
			@Override
			public void run() {
				// A new SettingsManager is built on each call, but all of them share the list from
				// getScreenSettings.
				SettingsManager settingsManager = new SettingsManager(ActivityImportExportSettings.this, getScreenSettings(ActivityImportExportSettings.this));
				try {
				// The lock is the class object, so it also excludes any other code that
				// synchronizes on SettingsManager.class.
				synchronized (SettingsManager.class) {
					run.run(settingsManager);
				}
				} catch (Exception e) {
					ServiceCheckin.notifyException(ActivityImportExportSettings.this, e);
				}			
				// Reached both after success and after a caught Exception, so the dialog closes in
				// either case.
				progress.dismiss();
			}
		}.start();		
	}
	
	private void createShortcut(
			ControlSelectHistoryItem item, 
			String venueId,
			String venueName) {		
		// Builds the venue's check-in intent through IntentCheckinTasker; the flags make a
		// shortcut launch start a new task and clear activities above the target.
		Intent currentIntent = new IntentCheckinTasker(this, venueId, true).getRegularIntent(false);
		currentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentIntent.addCategory("android.intent.action.PICK_ACTIVITY");
		// The outer intent carries the target intent, the label and the icon resource as the
		// standard shortcut extras, and it is sent as a broadcast with the launcher install
		// action.
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, currentIntent);
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, venueName);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(ActivityImportExportSettings.this, R.drawable.favourites);
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(i);
		// The toast appears right after the broadcast is sent, with no confirmation that a
		// receiver installed the shortcut.
		ActivityFsIntents.showToast(ActivityImportExportSettings.this, "Shortcut for " + venueName + " created.");
	};
}
