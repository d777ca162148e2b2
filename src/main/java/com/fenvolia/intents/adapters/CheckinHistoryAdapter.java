/*
 * Backs a list view with check-in history items and builds a fresh ControlHistoryItem row for each
 * position. Deleting an item removes it from the list and also deletes the stored check-in time
 * keyed by its venue id. Each deletion changes the list on the calling thread, then posts
 * notifyDataSetChanged to the activity's UI thread.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.controls.ControlHistoryItem;
import com.fenvolia.intents.entities.CheckinHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class CheckinHistoryAdapter extends BaseAdapter{
	private Activity context;
	private List<CheckinHistoryItem> items;

	public CheckinHistoryAdapter(Activity context, List<CheckinHistoryItem> items) {
		super();
		this.context = context;
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		if(items==null)
			items = new ArrayList<CheckinHistoryItem>();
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
		deleteHistoryItem(position);
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
				
			}
		});
	}

	/**
	 * Removes the item at position, which shifts later items down, then deletes the saved time for
	 * that item's venue id.
	 */
	private void deleteHistoryItem(int position) {
		CheckinHistoryItem item = this.items.remove(position);
		ActivityFsIntents.deleteTimePref(context, item.getFsVenue().getVenueId());
	}

	public void deleteAllItems() {
		int size = this.items.size();
		// Always removes index 0, because each removal shifts the rest down. size is read once
		// beforehand because the list shrinks inside the loop.
		for(int counter = 0;counter<size;counter++) {
			deleteHistoryItem(0);
		}
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
				
			}
		});
	}

	@Override
	public long getItemId(int arg0) {
		// The id is the hash of the venue id string, so two items for the same venue share an id.
		return this.items.get(arg0).getFsVenue().getVenueId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new ControlHistoryItem(context, this.items.get(position));
	}
	
	
	
	
	
}
