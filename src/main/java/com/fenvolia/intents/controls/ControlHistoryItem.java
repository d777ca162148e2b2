/*
 * Inflates one check-in history row showing the venue's saved name and how many minutes ago the
 * last check-in happened. Both constructors go through init, which inflates
 * control_select_history_item into this layout before populateControl looks up its text views,
 * then stores the item.
 */
package com.fenvolia.intents.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.entities.CheckinHistoryItem;
import com.fenvolia.intents.library.R;

public class ControlHistoryItem extends LinearLayout {

	private CheckinHistoryItem item;

	public ControlHistoryItem(Context context, CheckinHistoryItem item) {
		super(context);
		init(context, item);
	}

	public ControlHistoryItem(Context context, AttributeSet attributeSet, CheckinHistoryItem item) {
		super(context, attributeSet);
		init(context, item);
	}

	private void init(Context context, CheckinHistoryItem item) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.control_select_history_item, this);
		populateControl(item);
		setItem(item);
	}

	/**
	 * An item missing either its venue or its last check-in time leaves the row's texts as
	 * inflated rather than failing.
	 */
	public void populateControl(CheckinHistoryItem item) {
		if(item.getFsVenue()==null)
			return;
		if(item.getLastCheckinTime()==null)
			return;
		TextView textViewHistory = (TextView) findViewById(R.id.textViewVenue);

		TextView textViewDate = (TextView) findViewById(R.id.textViewDate);
		textViewHistory.setText(ActivityFsIntents.getSavedVenueName(getContext(), item.getFsVenue().getVenueId()));
		// The count is printed as given: 90 shows as "90 minutes ago", with no conversion to
		// hours.
		long minutes = ActivityFsIntents.getDifferenceInMinutesToNow(item.getLastCheckinTime());
		textViewDate.setText(String.format("%d minutes ago", minutes));
	}

	public CheckinHistoryItem getItem() {
		return this.item;
	}

	public void setItem(CheckinHistoryItem item) {
		this.item = item;
	}

	
	

}
