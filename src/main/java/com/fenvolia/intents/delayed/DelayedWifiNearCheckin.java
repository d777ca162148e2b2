/*
 * Delays a check-in until a wifi scan finds a given saved venue near enough. The venue id travels
 * in the DELAY_INFO bundle built by getBundleFromWifiVenue and is read back by initFromBundle.
 * checkinDelayed hands that bundle and DELAY_TYPE to the venue's configured intent.
 */
package com.fenvolia.intents.delayed;

import android.content.Context;
import android.os.Bundle;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;

public class DelayedWifiNearCheckin extends DelayedCheckin{
	public static String WIFI_VENUE_ID = "wifiid";
	public static String WIFI_VENUE_NAME = "wifiname";
	public static String CHECKIN_BY_NAME = "checkinbyname";
	public static String DELAY_TYPE = "delaywifinear";
	public DelayedWifiNearCheckin(Context context, IntentCheckinTasker intentCheckin)
	{
		super(context,intentCheckin);		
	}

	private int wifiVenueId;
	
	public DelayedWifiNearCheckin() {
	}

	@Override
	public void checkIfStillInCondition(final Runnable doIfStillInCondition,final Runnable doInTheEnd) 
	{
		 WifiVenues.DoWifiScan(getContext(), new ActivityFsIntents.Action2<WifiVenue, Integer>(){

				@Override
				public void run(WifiVenue venue,Integer signalLevel) {
					// Each venue the scan reports is tested. A match must not already be marked
					// near, and its signal must reach its own minimum; a level equal to the
					// minimum passes.
					if (venue.getWifiVenueId()==wifiVenueId && !venue.isNearActive() && signalLevel>=venue.getMinSignalLevel())
					{
						// The venue is marked near and saved before the check-in runs, so a later
						// report that reads the saved flag fails the isNearActive test.
						venue.setNearActive(true);						
						venue.save(context);
						doIfStillInCondition.run();
					}									
				}
			}, new Runnable(){

				@Override
				public void run() {
					doInTheEnd.run();				
				}			
			});					
	}

	@Override
	protected void initFromBundle(Bundle bundle) {
		// getInt returns 0 when the key is absent.
		wifiVenueId = bundle.getInt(WIFI_VENUE_ID);		
	}

	public static Bundle getBundleFromWifiVenue(WifiVenue venue) {
		Bundle bundle = new Bundle();
		bundle.putInt(WIFI_VENUE_ID, venue.getWifiVenueId());
		bundle.putString(WIFI_VENUE_NAME, venue.getName());
		return bundle;
	}

	public static void checkinDelayed(WifiVenue venue) {
		venue.getConfiguredIntent().checkinDelayed(DelayedWifiNearCheckin.DELAY_TYPE,DelayedWifiNearCheckin.getBundleFromWifiVenue(venue));
	}
}
