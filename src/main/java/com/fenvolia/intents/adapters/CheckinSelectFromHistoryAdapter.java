/*
 * Shows an FsVenues list as rows in a list view. Count, item and row all read the same venues
 * object by position, and each row is a new ControlSelectHistoryItem for that venue.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvolia.intents.controls.ControlSelectHistoryItem;
import com.fenvolia.intents.entities.FsVenues;

/**
 * Lists the downloaded venue history to pick one from. Each row is a ControlSelectHistoryItem.
 */
public class CheckinSelectFromHistoryAdapter extends BaseAdapter {
	private Activity context;
	private FsVenues venues;

	public CheckinSelectFromHistoryAdapter(Activity context, FsVenues venues) {
		super();
		this.context = context;
		this.venues = venues;
	}

	@Override
	public int getCount() {
		return venues.size();
	}

	@Override
	public Object getItem(int position) {
		return venues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the venue id's hashCode widened to long, so one venue keeps the same id
		// wherever it sits in the list.
		return venues.get(position).getVenueId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new ControlSelectHistoryItem(context, venues.get(position));
	}
}
