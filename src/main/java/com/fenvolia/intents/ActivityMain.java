/*
 * Runs the main screen. Its options menu links to the app's other screens, and onCreateSpecific,
 * overridden from ActivityFsIntents, builds the layout. It sends an unconfigured app to
 * preferences, checks the license outside lite builds, and shows the instruction dialogs. It then
 * styles each instruction tile and attaches click handlers that open a related screen, app or web
 * page.
 */
package com.fenvolia.intents;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.intents.entities.TaskerIntent;
import com.fenvolia.intents.library.R;

public class ActivityMain extends ActivityFsIntents{
	/**
	 * Key for the settings instructions dialog, used both for the willShowDialog check and for
	 * building that dialog, so both uses must keep the same string.
	 */
	private static final String settingsInstructions = "settingsinstru";

	/**
	 * Each item gets an intent that the platform starts when the item is picked, so no selection
	 * handler is needed for these entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu and link each item to its screen.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		menu.findItem(R.id.config_wifi).setIntent(new Intent(this, ActivityWifiCheckins.class));
		menu.findItem(R.id.config_settings).setIntent(new Intent(this, ActivityPreferences.class));
		menu.findItem(R.id.config_history).setIntent(new Intent(this, ActivityCheckinHistory.class));
		menu.findItem(R.id.config_voice_checkins).setIntent(new Intent(this, ActivityCheckinVoiceSetup.class));
		menu.findItem(R.id.config_import_export).setIntent(new Intent(this, ActivityImportExportSettings.class));
		return true;
	}

	@Override
	public void onCreateSpecific(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);		
		// An unconfigured app goes straight to preferences; the license check runs only when
		// configured and not lite.
		if (!isFsIntentsConfigured(me)) {
			Intent intent = new Intent(this,ActivityPreferences.class);
			startActivity(intent);			
		} else {
			boolean isLite = ActivityFsIntents.isLite(this);
			if (!isLite) {
				checkLicense(this, true, isLite);
			} 
		}
		
		// The second instructions dialog is built only when the settings instructions dialog will
		// not show, so at most one of the two is queued from this check.
		if (!DialogInstructions.willShowDialog(this,settingsInstructions)) {
			DialogInstructions dialogFacebook = new DialogInstructions(this, "facebookinstr", "FsIntents on Facebook",R.string.instructions_facebook, null, new Runnable() {
				@Override
				public void run() {
					startActivity(getOpenFsIntentsFacebookIntent(ActivityMain.this));
				}
			});
			dialogFacebook.show();			
		}
		
		
		// show is called on every create; the check above runs first, so it sees the state from
		// before this dialog is shown.
		DialogInstructions dialog = new DialogInstructions(this,settingsInstructions,R.string.instructions_settings);
		dialog.show();
		
		// Each tile is a layout holding children with ids image and text, so the lookups go
		// through the tile view to resolve those shared ids inside it.
		final View taskerLocale = findViewById(R.id.instructionsTaskerLocale);
		final ImageView taskerLocaleImage = (ImageView) taskerLocale.findViewById(R.id.image);
		final TextView taskerLocaleText = (TextView) taskerLocale.findViewById(R.id.text);
		
		final View wifi = findViewById(R.id.instructionsWifi);
		final ImageView wifiImage = (ImageView) wifi.findViewById(R.id.image);
		final TextView wifiText = (TextView) wifi.findViewById(R.id.text);
		
		final View shortcut = findViewById(R.id.instructionsShortcut);
		final ImageView shortcutImage = (ImageView) shortcut.findViewById(R.id.image);
		final TextView shortcutText = (TextView) shortcut.findViewById(R.id.text);
		
		final View step2 = findViewById(R.id.instructions2Step);
		final ImageView step2Image = (ImageView) step2.findViewById(R.id.image);
		final TextView step2Text = (TextView) step2.findViewById(R.id.text);
		
		final View qr = findViewById(R.id.instructionsQr);
		final ImageView qrImage = (ImageView) qr.findViewById(R.id.image);
		final TextView qrText = (TextView) qr.findViewById(R.id.text);
		
		final View voice = findViewById(R.id.instructionsVoice);
		final ImageView voiceImage = (ImageView) voice.findViewById(R.id.image);
		final TextView voiceText = (TextView) voice.findViewById(R.id.text);
		
		final View folder = findViewById(R.id.instructionsFolder);
		final ImageView folderImage = (ImageView) folder.findViewById(R.id.image);
		final TextView folderText = (TextView) folder.findViewById(R.id.text);
		
		taskerLocale.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The tapped tile changes from the DKGRAY set below to the platform dark
				// background color and keeps it until the layout is set again.
				v.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
				// If the automation app is missing, its install intent opens; otherwise it is
				// launched by explicit package and class, and a failure to start shows a toast
				// instead of crashing.
				if (!TaskerIntent.taskerInstalled(me)) {
					startActivity(TaskerIntent.getTaskerInstallIntent(true));
				}
				else {
					try {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						i.setClassName("net.dinglisch.android.taskerm", "net.dinglisch.android.taskerm.Tasker");
						startActivity(i);
					} catch (Exception e) {
						showToast(me, "Error opening Tasker");
					}
				}
			}
		});
		taskerLocale.setBackgroundColor(Color.DKGRAY);
		taskerLocaleImage.setImageResource(R.drawable.notification);
		taskerLocaleText.setText(R.string.InstructionsTasker);
		
		wifi.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
				startActivity(new Intent(me, ActivityWifiCheckins.class));				
			}
		});
		wifi.setBackgroundColor(Color.DKGRAY);
		wifiImage.setImageResource(R.drawable.stat_sys_tether_wifi);
		wifiText.setText(R.string.InstructionsWifi);
		// The shortcut tile gets an image and text but no listener or background color, so tapping
		// it does nothing.
		shortcutImage.setImageResource(R.drawable.favourites);
		shortcutText.setText(R.string.InstructionsShortcut);
		
		step2.setBackgroundColor(Color.DKGRAY);
		step2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
				Intent i = new Intent(me, ActivityTwoStepCheckin.class);
				startActivity(i);
			}
		});
		step2Image.setImageResource(R.drawable.dbl);
		step2Text.setText(R.string.Instructions2Step);		
		
		qr.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
				// The page opens in whatever app handles ACTION_VIEW for that address.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/u/qr.html"));
				startActivity(i);
			}
		});
		qr.setBackgroundColor(Color.DKGRAY);
		qrImage.setImageResource(R.drawable.qr);
		qrText.setText(R.string.InstructionsQr);
		
		voice.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(getResources().getColor(android.R.color.background_dark));				
				startActivity(new Intent(me, ActivityCheckinVoiceSetup.class));
			}
		});
		voice.setBackgroundColor(Color.DKGRAY);
		// Uses the platform's own microphone drawable rather than an app resource.
		voiceImage.setImageResource(android.R.drawable.ic_btn_speak_now);
		voiceText.setText(R.string.InstructionsVoice);
		
		// Like the shortcut tile, the folder tile has no listener or background color.
		folderImage.setImageResource(R.drawable.folder);
		folderText.setText(R.string.InstructionsFolder);
		
		if (!isLite()) {
			
		}
	}
}
