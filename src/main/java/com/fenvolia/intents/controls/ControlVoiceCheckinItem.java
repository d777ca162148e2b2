/*
 * Shows one voice check-in rule, its venue name and voice command, with three buttons that call
 * back into the ActivityCheckinVoiceSetup that created the row: edit configuration, edit command
 * and delete. init stores the activity before populateControl runs, so the click listeners can
 * reach it. Two rows are equal when their wrapped CheckinVoiceItem values are equal.
 */
package com.fenvolia.intents.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolia.intents.ActivityCheckinVoiceSetup;
import com.fenvolia.intents.entities.CheckinVoiceItem;
import com.fenvolia.intents.library.R;

public class ControlVoiceCheckinItem extends LinearLayout {

	private CheckinVoiceItem item;
	private ActivityCheckinVoiceSetup activity;

	public ControlVoiceCheckinItem(ActivityCheckinVoiceSetup activity, CheckinVoiceItem item) {
		super(activity);
		init(activity, item);
	}

	public ControlVoiceCheckinItem(ActivityCheckinVoiceSetup activity, AttributeSet attributeSet, CheckinVoiceItem item) {
		super(activity, attributeSet);
		init(activity, item);
	}

	private void init(ActivityCheckinVoiceSetup activity, CheckinVoiceItem item) {
		this.activity = activity;
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.control_voice_checkin_item, this);
		populateControl(item);
		setItem(item);
	}

	public void populateControl(final CheckinVoiceItem item) {
		// An item missing its venue or its voice command gets no text and no button listeners.
		if(item.getFsVenue()==null)
			return;
		if(item.getVoiceCommand()==null)
			return;
		TextView textViewVenue = (TextView) findViewById(R.id.textViewVenue);

		TextView textViewCommand = (TextView) findViewById(R.id.textViewCommand);
		textViewVenue.setText(item.getFsVenue().getVenueName());
		textViewCommand.setText("Voice Command: "+item.getVoiceCommand());
		// Hands the activity this item's intent configuration and id, so the configuration for
		// this rule is the one edited.
		findViewById(R.id.edit_config).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.choosePlaceFoursquareTasker(item.getIntentConfig(), item.getId());	
			}
		});
		findViewById(R.id.edit_voice_command).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.chooseVoiceCommand(item.getId());
				
			}
		});
		// Captures this row, so the delete listener passes whatever item is set at click time.
		// Because init calls setItem after populateControl, that is the item set in init.
		final ControlVoiceCheckinItem voiceCheckinItem = this;
		findViewById(R.id.delete_voice_command).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				activity.deleteItem(voiceCheckinItem.getItem());				
			}
		});
	}

	public CheckinVoiceItem getItem() {
		return this.item;
	}

	public void setItem(CheckinVoiceItem item) {
		this.item = item;
	}

	@Override
	public boolean equals(Object o) {
		// The window compares it with other views while laying out the list.
		if (!(o instanceof ControlVoiceCheckinItem))
			return false;
		ControlVoiceCheckinItem other = (ControlVoiceCheckinItem) o;
		// Equal only when the other row's item equals this row's item. The other row must have an
		// item set, since its getItem() is dereferenced.
		return other.getItem().equals(getItem());
	}

	

	
	

}
