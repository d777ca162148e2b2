/*
 * Adds markers to the shared location-chooser map: one at the device's last known location, and a
 * second at the chooser's initial location when the intent has the FAKE_LOCATION_CHOSEN extra. The
 * three constants are the intent extra keys for the fake-location flag and the chosen latitude and
 * longitude.
 */
package com.fenvolia.intents;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenvolia.common.Util;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.intents.entities.MarkerOverlay;
import com.fenvolia.intents.library.R;

import java.util.List;

public class ActivityChooseLocation extends com.fenvolia.common.activity.ActivityChooseLocation {

	public static final String FAKE_LOCATION_CHOSEN = "lochcashs";
	public static final String LOCATION_CHOSEN_LATITUDE = "lochcashslat";
	public static final String LOCATION_CHOSEN_LONGITUDE = "lochcashslong";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DialogInstructions(this, "map", R.string.instructions_map).show();
        
		// mapView and initialLocation come from the base class, so they are ready once
		// super.onCreate has returned.
		List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable youAreHere = this.getResources().getDrawable(R.drawable.youarehere);
        Drawable fakeLocation = this.getResources().getDrawable(R.drawable.fakehere);
        
        Location location = Util.getLastKnownLocation(this);
        addOverlay(mapOverlays, youAreHere, location);
        if (getIntent().hasExtra(FAKE_LOCATION_CHOSEN))
        	addOverlay(mapOverlays, fakeLocation, initialLocation);
	}
	
	public void addOverlay(List<Overlay> which, Drawable what, Location where){
		// A null location, such as no last known fix, adds no marker. Each marker gets its own
		// MarkerOverlay titled "You are here!", and that includes the fake-location marker.
		if (where!=null){
	        MarkerOverlay itemizedoverlay = new MarkerOverlay(what, this);
			OverlayItem overlayitem = new OverlayItem(getGeoPointFromLocation(where), "You are here!", "");
			itemizedoverlay.addOverlay(overlayitem);
	        which.add(itemizedoverlay);
		}
        
	}
}
