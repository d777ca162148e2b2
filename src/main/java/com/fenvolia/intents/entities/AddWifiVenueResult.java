/*
 * Holds the outcome of adding a wifi venue: a flag for whether it was added, and the WifiVenue
 * that was added or changed. Both are set in the constructor and can be replaced through the
 * setters.
 */
package com.fenvolia.intents.entities;

public class AddWifiVenueResult {
	private boolean added;
	private WifiVenue wifiVenueAddedOrChanged;
	
	public AddWifiVenueResult(boolean added, WifiVenue wifiVenueAddedOrChanged) {
		super();
		this.added = added;
		this.wifiVenueAddedOrChanged = wifiVenueAddedOrChanged;
	}
	
	public void setAdded(boolean added) {
		this.added = added;
	}
	
	public boolean isAdded() {
		return added;
	}
	
	public void setWifiVenueAddedOrChanged(
			WifiVenue wifiVenueAddedOrChanged) {
		this.wifiVenueAddedOrChanged = wifiVenueAddedOrChanged;
	}
	
	public WifiVenue getWifiVenueAddedOrChanged() {
		return wifiVenueAddedOrChanged;
	}
}
