/*
 * Checks in by voice: it asks for a spoken command, then checks in at every saved venue whose
 * command matches.
 */
package com.fenvolia.intents;

import android.os.Bundle;

import com.fenvolia.intents.entities.CheckinVoiceItem;

import java.util.ArrayList;

public class ActivityCheckinVoice extends ActivityFsIntents {

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		chooseVoiceCommand(123121);
	}
	
	@Override
	protected void onVoiceCommandChosen(int id, ArrayList<String> command) {
		boolean found = false;
		// Candidates are tried in the recognizer's order. The first candidate with any matching
		// items checks in all of them and stops the search, and saved commands are reloaded for
		// each candidate.
		for(String commandItem:command){
			ArrayList<CheckinVoiceItem> items = ActivityCheckinVoiceSetup.loadSavedVoiceCommands(this).getItems(commandItem);
			for(CheckinVoiceItem item:items){
				item.getIntentConfig().checkin();
				found = true;
			}
			if (items.size()>0)
				break;
		}
		if (!found){
			showToast(this, "No venue configured for commands "+command.toString());
		}
		finish();
	}
	@Override
	public void onActivityResultCancel() {
		finish();
	}
}
