/*
 * Adapts a list of Venue results for a list view. The adapter keeps the caller's ArrayList itself,
 * so later changes to that list show up in the count, the items and the rows.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvolia.intents.controls.ControlVenueSearchItem;
import com.fenvolia.intents.entities.foursquare.Venue;

import java.util.ArrayList;

/**
 * Lists venue search results. Each row is drawn by ControlVenueSearchItem and its item is the
 * Venue.
 */
public class VenueSearchAdapter extends BaseAdapter {
	private Activity context;
	private ArrayList<Venue> venues;

	public VenueSearchAdapter(Activity context, ArrayList<Venue> venues) {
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
		// The id is just the position, so it names a row slot rather than a venue and changes when
		// the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new ControlVenueSearchItem(context, venues.get(position));
	}
}
