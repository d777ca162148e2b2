/*
 * Keeps every configured WifiVenue in one list, cached in a static field that is filled from the
 * preference on first use and written back by save. Adding a venue links it back to this list, and
 * new venues get the next id after the highest one in use. DoWifiScan runs a wifi scan and, for
 * each result, passes the matching venues and the signal level to a callback. It then clears
 * nearActive on venues that were not seen and calls the after-scan action.
 */
package com.fenvolia.intents.entities;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.fenvolia.intents.ActivityFsIntents;
import com.fenvolia.intents.ServiceCheckin;

import java.util.ArrayList;
import java.util.List;

public class WifiVenues extends ArrayList<WifiVenue>{

	private static final long serialVersionUID = 1L;
	public static String PREF_WIFI_VENUES = "wifiVenues"; 
	public static int MIN_ID = 0;
	public static int MAX_CHECK_INTERVAL = 240;
	private static WifiVenues configuredWifiVenues = null;
	
	/**
	 * The preference is read on every call, but it is parsed only while the cache is empty; on a
	 * parse error the exception is reported, the cache stays null and null is returned, so a later
	 * call tries again.
	 */
	public static WifiVenues getConfiguredWifiVenues(Context context){
		String venuesPrefValue = ActivityFsIntents.getPreference(context, PREF_WIFI_VENUES);
		try {
			if (configuredWifiVenues==null){
				configuredWifiVenues = new WifiVenues(context,venuesPrefValue); 
			}
		} catch (Exception e) {
			ServiceCheckin.notifyException(context,e,venuesPrefValue);
		}

		return configuredWifiVenues; 
	}
	
	/**
	 * Empties the cache so that the next getConfiguredWifiVenues call parses the preference again.
	 */
	public static void resetConfiguredVenues(){
		configuredWifiVenues = null;
	}
	
	public WifiVenues(Context context, String prefValue){
		if (prefValue!=null){
			java.lang.String[] wifiVenueValues = prefValue.split(";");
			for (String wifiVenueValue : wifiVenueValues) {
				// toString ends each record with ";;", so splitting on ";" also yields empty
				// pieces, which this check skips.
				if (wifiVenueValue==null || wifiVenueValue.trim().equals("")) continue;
				WifiVenue venue = new WifiVenue(context,wifiVenueValue);
				this.add(venue);
			} 
		}
	}

	public ArrayList<WifiVenue> getWifiVenue(String wifiId){
		ArrayList<WifiVenue> result = new ArrayList<WifiVenue>();
		for (WifiVenue venue : this) {
			if (venue.getWifiInfos().contains(wifiId)){
				result.add(venue);
			}
		}
		return result;
	}
	
	public ArrayList<WifiVenue> getWifiVenueByName(String wifiName){
		ArrayList<WifiVenue> result = new ArrayList<WifiVenue>();
		for (WifiVenue venue : this) {
			if (venue.getWifiInfos().containsByName(wifiName)){
				result.add(venue);
			}
		}
		return result;
	}
	
	public WifiVenue getWifiVenue(int id){
		for (WifiVenue venue : this) {
			if (venue.getWifiVenueId()==id){
				return venue;
			}
		}
		return null;
	}
	
	/**
	 * An id above MIN_ID updates that venue and reports whether the wifi entry was new, or returns
	 * (false, null) if no venue has that id; an id of 0 or less creates a venue, e.g. with ids 1
	 * and 3 in use, id 0 gives new venue 4.
	 */
	public AddWifiVenueResult setWifiVenue(int wifiVenueId, WifiInfo wifiInfo, FsVenue fsVenue, IntentCheckinTasker intent){
		if (wifiVenueId > MIN_ID){
			for (WifiVenue venue : this) {
				if (venue.getWifiVenueId() == wifiVenueId){
					venue.setFsVenue(fsVenue);
					if (intent!=null){
						venue.setConfiguredIntent(intent);
					}
					return new AddWifiVenueResult(venue.addWifiInfo(wifiInfo),venue);
				}
			}
			return new AddWifiVenueResult(false,null);
		}
		
		return new AddWifiVenueResult(true,createNewWifiVenue(wifiInfo, fsVenue, intent));
	}
	
	/**
	 * fsVenue must not be null, because its name is read; when an intent is given, its blurb then
	 * replaces that name.
	 */
	public WifiVenue createNewWifiVenue(WifiInfo wifiInfo, FsVenue fsVenue, IntentCheckinTasker intent) {
		WifiVenue newVenue = new WifiVenue(getMaxId()+1,wifiInfo,fsVenue,this);
		newVenue.setEnabled(true);
		newVenue.setName(fsVenue.getVenueName());
		if (intent!=null)
			newVenue.setConfiguredIntent(intent);
		add(newVenue);	
		return newVenue;		
	}
	
	/**
	 * The venue has no FsVenue, so toString leaves it out until one is set.
	 */
	public WifiVenue createNewWifiVenue() {
		WifiVenue newVenue = new WifiVenue(getMaxId()+1,null,null,this);
		newVenue.setEnabled(true);
		add(newVenue);	
		return newVenue;		
	}
	
	/**
	 * Saves only when something was actually removed.
	 */
	public boolean remove (Context context, Object o){
		boolean result = super.remove(o);
		if (result) save(context);
		return result;
	}
	
	@Override
	public boolean add(WifiVenue object) {
		boolean result = super.add(object);
		// Keeps the owner link in step so that the venue's save and delete reach this list.
		object.setWifiVenues(this);
		return result;
	}
	
	private int getMaxId(){
		// Starting at MIN_ID means an empty list yields 0, so the first new id is 1.
		int max = MIN_ID;
		for (WifiVenue wifiVenue : this) {
			if (wifiVenue.getWifiVenueId() > max) max = wifiVenue.getWifiVenueId();
		}
		return max;
	}
	
	/**
	 * Returns the shortest interval among near venues, enabled or not, capped at
	 * MAX_CHECK_INTERVAL; e.g. near intervals 10 and 30 give 10, and no near venue gives 240.
	 */
	public int getMinCheckInterval(){
		int result = MAX_CHECK_INTERVAL;
		for (WifiVenue venue : this) {
			if (venue.isNear() && venue.getCheckInterval() < result) result = venue.getCheckInterval();
		}
		return result;
	}
	
	public boolean isNearEnabled(){
		for (WifiVenue venue : this) {
			if (venue.isEnabled() &&  venue.isNear()) return true;
		}
		return false;
	}

	/**
	 * Changes only the first venue with that id, does nothing if none matches, and does not save.
	 */
	public void setEnabled(int id, boolean enabled) {
		for (WifiVenue venue : this) {
			if (venue.getWifiVenueId() == id){
				venue.setEnabled(enabled);
				return;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		for (WifiVenue venue : this) {
			// Venues without an FsVenue are not written, so they are lost after a reload.
			if (venue.getFsVenue()!=null){
				strBuilder.append(String.format("%s;",venue.toString()));
			}
		}
		return strBuilder.toString();
	}
	
	public void save(Context context){
		ActivityFsIntents.setPreference(context, PREF_WIFI_VENUES, this.toString());
	}
	
	public static void DoWifiScan(final Context context, final ActivityFsIntents.Action2<WifiVenue, Integer> doIfMatch, final Runnable doAfterScan){
		try {
			final WifiVenues configuredVenues = getConfiguredWifiVenues(context);
			// When no venue is both enabled and near, or scanning is off, this returns without
			// scanning and without running doAfterScan.
			if (!configuredVenues.isNearEnabled() || !ActivityFsIntents.isWifiScanningEnabled(context)) return;
			ActivityFsIntents.scanWifiNetworks(context, new ActivityFsIntents.WifiScanResultsReceiver() {
				
				@Override
				public void run(Context context, List<ScanResult> results) {
					for (ScanResult result : results) {
						String id = result.BSSID;
						String name = result.SSID;
						int level = ActivityFsIntents.getSignalLevel(result.level);
	
						if (configuredVenues!=null){
							ArrayList<WifiVenue> venuesByWifi = configuredVenues.getWifiVenue(id);
							ArrayList<WifiVenue> venuesByName = configuredVenues.getWifiVenueByName(name);
							// A name match counts only for venues set to match by name, and an id
							// match only for the others, so each venue is matched one way; a venue
							// can still be reported once for each scan result that matches it.
							for (WifiVenue venue : venuesByName) {
								if (venue.isCheckinByName()){
									venue.setNearRightNow(true);
									doIfMatch.run(venue,level);
								}
							}
							for (WifiVenue venue : venuesByWifi) {
								if (!venue.isCheckinByName()){
									venue.setNearRightNow(true);
									doIfMatch.run(venue,level);
								}
							}
						}
					}
					
					// Runs after all results are handled: a venue that is nearActive but was not
					// seen in this scan is switched off and saved, then every nearRightNow flag is
					// reset for the next scan.
					for (WifiVenue venue : configuredVenues) {
						if (venue.isNearActive() && !venue.isNearRightNow()){
							venue.setNearActive(false);
							venue.save(context);
						}
						if (venue.isNearRightNow())
							venue.setNearRightNow(false);
					}
					
					doAfterScan.run();
				}
			},false);
		} catch (Exception e) {
			ServiceCheckin.notifyException(context, e);
			// doAfterScan also runs when setting up the scan fails, so the caller's follow-up
			// still happens.
			doAfterScan.run();
		}
	}

}
