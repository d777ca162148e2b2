/*
 * Backs the voice check-in setup list and creates a ControlVoiceCheckinItem row for each
 * CheckinVoiceItem. Each row is given the setup activity, which its edit and delete buttons call
 * back into. A null item list is replaced by an empty one, so the list shows no rows.
 */
package com.fenvolia.intents.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvolia.intents.ActivityCheckinVoiceSetup;
import com.fenvolia.intents.controls.ControlVoiceCheckinItem;
import com.fenvolia.intents.entities.CheckinVoiceItem;

import java.util.ArrayList;
import java.util.List;

public class CheckinVoiceAdapter extends BaseAdapter{
	private ActivityCheckinVoiceSetup context;
	private List<CheckinVoiceItem> items;

	public CheckinVoiceAdapter(ActivityCheckinVoiceSetup context, List<CheckinVoiceItem> items) {
		super();
		this.context = context;
		if(items==null)
			items = new ArrayList<CheckinVoiceItem>();
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.items.get(arg0);
	}

	public void deleteItem(int position) {
	}


	@Override
	public long getItemId(int arg0) {
		// The row id is the hash of the item's venue id string, so two voice items for the same
		// venue share an id.
		return this.items.get(arg0).getFsVenue().getVenueId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new ControlVoiceCheckinItem(context, this.items.get(position));
	}
	
	
	
	
	
}
