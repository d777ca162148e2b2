/*
 * Lets the user map spoken phrases to Tasker checkin configurations. Adding an entry first picks a
 * venue, then records a voice command, then saves the list. The list is stored as one string
 * preference and rewritten after each change. newVoiceItem holds the entry being added between
 * onTaskerVenueChosen and setVoiceResult, and it is cleared once a command is set.
 */
package com.fenvolia.intents;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.intents.adapters.CheckinVoiceAdapter;
import com.fenvolia.intents.entities.CheckinVoiceItem;
import com.fenvolia.intents.entities.CheckinVoiceItems;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityCheckinVoiceSetup extends ActivityFsIntents {

	public ProgressDialog mProgress;
	private CheckinVoiceItems voiceCommands;
	private CheckinVoiceAdapter adapter;
	/**
	 * Pending item created in onTaskerVenueChosen; it stays non-null only until a voice command is
	 * chosen for it.
	 */
	CheckinVoiceItem newVoiceItem;


	public static CheckinVoiceItems loadSavedVoiceCommands(Context context){
		// The whole list round-trips through a single string preference: CheckinVoiceItems parses
		// it here, and its toString produces the saved form.
		String voiceCommsString = ActivityFsIntents.getScreenPreference(context, context.getString(R.string.settings_voice_commands));
		return new CheckinVoiceItems(context, voiceCommsString);
	}
	
	public static void saveSavedVoiceCommands(Context context, CheckinVoiceItems items){
		ActivityFsIntents.setScreenPreference(context, context.getString(R.string.settings_voice_commands),items.toString());
	}

	@Override
	public void onCreateSpecific(Bundle savedInstanceState) {
		setContentView(R.layout.activity_voice_checkin);

		final ListView listVoiceCommands = (ListView)findViewById(R.id.listViewVoiceCommands);
		voiceCommands = loadSavedVoiceCommands(this);
		adapter = new CheckinVoiceAdapter(this, voiceCommands);
		listVoiceCommands.setAdapter(adapter);
		
		findViewById(R.id.buttonAddNewVoiceCommand).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				choosePlaceFoursquareTasker();
			}
		});
		

	}

	@Override
	protected void onTaskerVenueConfigured(int id, IntentCheckinTasker intentConfig) {
		// Finds the item with the configured id, replaces its checkin config and renames its venue
		// from the config blurb; the list is saved and redrawn even when no id matches.
		for(CheckinVoiceItem item:voiceCommands){
			if (item.getId()==id){
				item.setIntentConfig(intentConfig);
				item.getFsVenue().setVenueName(intentConfig.getExtraStringBlurb());
				break;
			}
		}
		ActivityCheckinVoiceSetup.saveSavedVoiceCommands(this, voiceCommands);
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onTaskerVenueChosen(IntentCheckinTasker intent, FsVenue selectedVenue) {
		newVoiceItem = new CheckinVoiceItem();
		newVoiceItem.setFsVenue(selectedVenue);
		newVoiceItem.setIntentConfig(intent);
		// New ids follow the highest one in use, so they stay unique after a delete.
		newVoiceItem.setId(voiceCommands.isEmpty() ? 1 : Collections.max(voiceCommands).getId()+1);
		// Recording starts with the new item's id, so setVoiceResult can tell it apart from an
		// existing item.
		chooseVoiceCommand(newVoiceItem.getId());
	}
	
	public void deleteItem(CheckinVoiceItem item)	{
		// Redraws the list, then saves it without the removed item.
		voiceCommands.remove(item);
		adapter.notifyDataSetChanged();
		ActivityCheckinVoiceSetup.saveSavedVoiceCommands(this, voiceCommands);
	}

	@Override
	protected void onVoiceCommandChosen(final int id, final ArrayList<String> command) {
		// A null or empty recognition result changes nothing. Several candidates open a picker
		// dialog, and a single candidate is used directly.
		if (command!=null && command.size()>0){
			if (command.size()>1){
				final Dialog dlg = new Dialog(this);
				dlg.setTitle("Choose Voice Command");
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View v = li.inflate(R.layout.listview_dialog, null, false);
				final ListView lv = (ListView) v.findViewById(R.id.listViewDialog);
				lv.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, command));
				// Keeps the activity at hand for use inside the anonymous listener.
				final ActivityCheckinVoiceSetup setup = this;
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {
						setVoiceResult(id, setup,  ((TextView)view).getText().toString());
						dlg.dismiss();
						// Clearing the pending item means a later command for this id updates the
						// stored item instead of appending it again.
						newVoiceItem = null;
					}
				});
				dlg.setContentView(v);
				dlg.show();
			}
			else{
				setVoiceResult(id, this, command.get(0));
				newVoiceItem = null;
			}
		}
	}
	
	private void setVoiceResult(int id, ActivityCheckinVoiceSetup context, String voiceAction) {
		// A pending new item with this id is appended. Otherwise the existing item with this id
		// gets the new command.
		if (newVoiceItem!=null && newVoiceItem.getId()==id)
			voiceCommands.add(newVoiceItem);
		else
			newVoiceItem = voiceCommands.getItem(id);
		// Example: with a pending item of id 4, a result for id 4 appends it; with nothing
		// pending, a result for id 2 updates stored item 2.
		newVoiceItem.setVoiceCommand(voiceAction);
		adapter.notifyDataSetChanged();
		ActivityCheckinVoiceSetup.saveSavedVoiceCommands(context, voiceCommands);
	}
}
