/*
 * Renders one venue search result: the name, an optional category icon loaded through the image
 * cache, and the distance, here-now and total check-in counts, each in its own sub-layout. Both
 * constructors store the context before calling init, because populateControl passes it to
 * getCacheImage. Each count's sub-layout is set to VISIBLE or GONE on every fill, so unused
 * sections collapse.
 */
package com.fenvolia.intents.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.entities.foursquare.Venue;
import com.fenvolia.intents.library.R;

public class ControlVenueSearchItem extends LinearLayout {

	private Venue item;
	private Context context;

	public ControlVenueSearchItem(Context context, Venue item) {
		super(context);
		this.context = context;
		init(context, item);
	}

	public ControlVenueSearchItem(Context context, AttributeSet attributeSet, Venue item) {
		super(context, attributeSet);
		this.context = context;
		init(context, item);
	}

	private void init(Context context, Venue item) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.control_venue_search_item, this);
		populateControl(item);
		setItem(item);
	}

	public void populateControl(Venue item) {
		// A null venue leaves the inflated row as laid out.
		if(item==null)
			return;
		TextView textViewVenue = (TextView) findViewById(R.id.textViewVenue);
		
		textViewVenue.setText(item.getName());
		
		// Without a category icon the ImageView keeps its layout default. With one, the decoded
		// cached file is set when getCacheImage calls back.
		if(item.getCategoryIcon()!=null) {
			final ImageView iconView = (ImageView) findViewById(R.id.imageViewVenueIcon);
			ActivityFsIntents.getCacheImage(context, item.getCategoryIcon(), new ActivityFsIntents.Action<String>() {
				
				@Override
				public void run(String iconPath) {
					Bitmap myBitmap = BitmapFactory.decodeFile(iconPath);
					iconView.setImageBitmap(myBitmap);
				}
			});
		}
		
		TextView distance = (TextView) findViewById(R.id.textViewDistance);
		TextView hereNow = (TextView) findViewById(R.id.textViewHereNow);
		TextView checkedInTotal = (TextView) findViewById(R.id.textViewCheckedInTotal);
		
		View layoutVenueInfo = findViewById(R.id.layoutVenueInfo);
		View layoutHereNow = findViewById(R.id.layoutHereNow);
		View layoutTotalCheckins = findViewById(R.id.layoutCheckedInTotal);
		
				
		
		// A distance of 0 is still shown, as "0m"; only a negative distance hides the section.
		if(item.getDistance()>=0) {
			distance.setText(item.getDistance()+"m");
			layoutVenueInfo.setVisibility(View.VISIBLE);
		}
		else
			layoutVenueInfo.setVisibility(View.GONE);
		
		// Zero people here now, or zero total check-ins, hides that section, unlike distance,
		// where zero is shown.
		if(item.getHereNow()>0) {
			hereNow.setText(""+item.getHereNow());
			layoutHereNow.setVisibility(View.VISIBLE);
		}
		else
			layoutHereNow.setVisibility(View.GONE);
		
		if(item.getCheckedInTotal()>0) {
			checkedInTotal.setText(""+item.getCheckedInTotal());
			layoutTotalCheckins.setVisibility(View.VISIBLE);
		}
		else
			layoutTotalCheckins.setVisibility(View.GONE);
		
		
		
		
		
	}

	public Venue getItem() {
		return this.item;
	}

	public void setItem(Venue item) {
		this.item = item;
	}

	
	

}
