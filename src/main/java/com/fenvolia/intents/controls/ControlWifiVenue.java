/*
 * Shows one saved wifi venue as a list row: the adapter's factory creates it, populateControl
 * fills the name and the mayor badge from the item, and openWifiVenue launches the venue's detail
 * screen. The item field belongs to the base class, and setWifiVenue replaces it and refreshes the
 * title in one step.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControl;
import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ActivityWifiVenue;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

public class ControlWifiVenue extends ArrayListAdapterControl<WifiVenue, WifiVenues, ControlWifiVenue>{

	public ControlWifiVenue(Activity context, WifiVenue wifiVenue,IArrayListAdapter<WifiVenues, WifiVenue> adapter) {
		super(context, wifiVenue, adapter);
	}

	public void setVenueText() {
		// With no item there is nothing to show, so the title view keeps whatever text it had.
		if (getWifiVenue()==null) return;
		TextView textViewTitle = (TextView) findViewById(R.id.textViewVenueName);
		textViewTitle.setText(getWifiVenue().getName());
	}
	
	public void setWifiVenue(WifiVenue wifiVenue) {
		this.item = wifiVenue;
		setVenueText();
	}

	public WifiVenue getWifiVenue() {
		return this.item;
	}
	
	protected void openWifiVenue() {
		Intent intent = new Intent(context,ActivityWifiVenue.class);
		intent.putExtra(ActivityWifiVenue.WIFI_VENUE_ID, this.item.getWifiVenueId());
		// The venue id is both the extra and the request code, so the result comes back tagged
		// with that venue's id.
		context.startActivityForResult(intent,item.getWifiVenueId());
	}

	@Override
	public void populateControl(final WifiVenue wifiVenue) {		
		setWifiVenue(wifiVenue);
		final ImageView mayorIcon = (ImageView) findViewById(R.id.imageViewMayorship);
		if (item.isMayor())
		{
			// The badge arrives later through a callback that gets a local file path; the
			// INVISIBLE branch hides the badge but keeps the row's layout unchanged.
			ActivityFsIntents.getCacheImage(context, "https://foursquare.com/img/points/mayor.png", new ActivityFsIntents.Action<String>(){
				@Override
				public void run(String icon) {
					mayorIcon.setImageDrawable(Drawable.createFromPath(icon));
					mayorIcon.setVisibility(View.VISIBLE);					
				}				
			});
		}
		else
			mayorIcon.setVisibility(View.INVISIBLE);		
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.control_wifi_venue_item;
	}
}
