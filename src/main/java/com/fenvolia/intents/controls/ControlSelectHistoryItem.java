/*
 * Shows one visited venue as a single text line built from its name and visit count, using the
 * control_history_item layout. Both constructors share init, which inflates the layout, fills it,
 * then stores the venue.
 */
package com.fenvolia.intents.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.library.R;

public class ControlSelectHistoryItem extends LinearLayout {

	private FsVenue item;

	public ControlSelectHistoryItem(Context context, FsVenue item) {
		super(context);
		init(context, item);
	}

	public ControlSelectHistoryItem(Context context, AttributeSet attributeSet, FsVenue item) {
		super(context, attributeSet);
		init(context, item);
	}

	private void init(Context context, FsVenue item) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.control_history_item, this);
		populateControl(item);
		setItem(item);
	}

	public void populateControl(FsVenue item) {
		if(item==null)
			return;
		TextView textViewHistory = (TextView) findViewById(R.id.textViewVenue);

		// For example, a venue named Cafe with 4 visits reads "Cafe: 4 times visited last month".
		textViewHistory.setText(item.getVenueName()+": "+item.getTimesVisited()+" times visited last month");		
	}

	public FsVenue getItem() {
		return this.item;
	}

	public void setItem(FsVenue item) {
		this.item = item;
	}

	
	

}
