/*
 * Lists venue categories as plain text rows, backed by a category-to-venues map that initCats
 * loads through ActivityFsIntents.getVenuesByCategory. The map is null until that load calls back,
 * so getCount and getView must not run before initCats's runnable has run.
 */
package com.fenvolia.intents.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.entities.FsCategory;
import com.fenvolia.intents.entities.FsVenues;

import java.util.HashMap;

public class VenueCategoryAdapter extends BaseAdapter {

	private Context context;
	private HashMap<FsCategory, FsVenues> cats;

	public HashMap<FsCategory, FsVenues> getCats() {
		return cats;
	}

	public VenueCategoryAdapter(Context c) {
		this.context = c;
	}
	
	/**
	 * Stores the loaded map first and only then runs r, so code in r can attach or refresh the
	 * list with the categories in place.
	 */
	public void initCats(final Runnable r) {
		ActivityFsIntents.getVenuesByCategory(context, new ActivityFsIntents.Action<HashMap<FsCategory, FsVenues>>() {
			
			@Override
			public void run(HashMap<FsCategory, FsVenues> venuesByCategory) {
				cats = venuesByCategory;
				r.run();
			}
		});
	}

	@Override
	public int getCount() {		
		return cats.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// A new row gets text size 20 and padding of 10 top and bottom. A recycled row keeps those
		// settings and only has its text and tag replaced.
		if(convertView==null) {
			tv = new TextView(context);
			tv.setTextSize(20);
			int padding = 10;
			tv.setPadding(0, padding, 0, padding);
		}
		else {
			tv = (TextView)convertView;
		}
		// Position indexes the map's key set copied to an array, so row order follows the
		// HashMap's iteration order. The category is kept as the view's tag for later lookup.
		FsCategory cat = (FsCategory) cats.keySet().toArray()[position];
		tv.setText(cat.getName());		
		tv.setTag(cat);
		return tv;
	}

}
