/*
 * Waits out the configured location timeout, stops the listener's updates, then hands the
 * listener's callback the newer last-known location from GPS or from the listener's own provider.
 */
package com.fenvolia.intents;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fenvolia.intents.ActivityFsIntents.LocationListenerWithFallbackOnLastLocation;
import com.fenvolia.intents.library.R;

class LastLocationFallbackThread extends Thread {
	final LocationListenerWithFallbackOnLastLocation listener;
	private final Context context;

	LastLocationFallbackThread(final LocationListenerWithFallbackOnLastLocation listener,Context context) {
		this.listener = listener;
		this.context=context;
	}

	@Override
	public void run() {
		try{
			// The timeout setting is taken as seconds and multiplied by 1000 for sleep's
			// milliseconds.
			Thread.sleep(ActivityFsIntents.getScreenPreferenceInt(context, R.string.setting_location_timeout, 15)*1000);
			listener.locationManager.removeUpdates(listener);
			Location lastLocation=null;
			Location lastDeviceLocation=listener.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location lastNetworkLocation=listener.locationManager.getLastKnownLocation(listener.locationProvider);
			if (lastDeviceLocation!=null&&lastNetworkLocation!=null){
				// The larger getTime, the newer fix, wins; on a tie the network location is used.
				if (lastDeviceLocation.getTime()>lastNetworkLocation.getTime()){
					lastLocation=lastDeviceLocation;
				} else {
					lastLocation=lastNetworkLocation;
				}
			}else{
				// Whichever provider has a location; null only when neither has one.
				lastLocation=lastNetworkLocation!=null?lastNetworkLocation:lastDeviceLocation;
			}
			// Called on this thread, not through a handler. An interrupt during the sleep ends the
			// thread without removing updates or calling back.
			listener.callback.run(lastLocation);
		}catch (InterruptedException e) {
		}
	}
}
