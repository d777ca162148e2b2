/*
 * A list of the Wi-Fi networks that belong to one WifiVenue. It is stored as one string with each
 * entry followed by "§" and parsed back from that form. add links each entry to this list, so an
 * entry's delete and save reach the venue.
 */
package com.fenvolia.intents.entities;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class WifiInfos extends ArrayList<WifiInfo> {

	private static final long serialVersionUID = 1L;
	private WifiVenue wifiVenue;
	public WifiInfos(){
		super();
	}
	// Entries are separated by "§", as written by toString()
	public WifiInfos(String prefString) {
		// prefString must not be null; "A£1§B£2§" yields two entries and any empty pieces are
		// skipped.
		String[] split = prefString.split("§");
		for (String string : split) {
			if (string==null||string.equals(""))
				continue;
			WifiInfo wifiInfo = new WifiInfo(string);
			add(wifiInfo);
		}
	}
	
	/**
	 * Null entries are refused with false; every added entry, including those from the parsing
	 * constructor, gets this list as its owner.
	 */
	@Override
	public boolean add(WifiInfo object) {
		boolean add;
		if (object != null){
			add = super.add(object);
			object.setWifiInfos(this);
		}
		else
			add = false;
		return add;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Iterator<WifiInfo> iterator = this.iterator();
		while (iterator.hasNext()){
			WifiInfo wifiInfo = iterator.next();
			sb.append(wifiInfo.toString());
			// Each entry is followed by the separator, for example "A£1§B£2§"; an empty list gives
			// "".
			sb.append("§");
		}
		return sb.toString();
	}
	
	/**
	 * Matches ids exactly; entries whose id is null never match, even when null is passed in.
	 */
	public boolean contains(String wifiId) {
		Iterator<WifiInfo> iterator = this.iterator();		
		while (iterator.hasNext()){
			WifiInfo wifiInfo = iterator.next();
			
			if (wifiInfo!=null&&wifiInfo.getWifiId()!=null&&wifiInfo.getWifiId().equals(wifiId)){
				return true;
			}
		}
		return false;
	}
	public boolean containsByName(String wifiNamePassedIn) {
		Iterator<WifiInfo> iterator = this.iterator();		
		while (iterator.hasNext()){
			WifiInfo wifiInfo = iterator.next();
			String wifiNameFromWifiInfo = wifiInfo.getWifiName();
			if (wifiNameFromWifiInfo!=null&&wifiNameFromWifiInfo.equals(wifiNamePassedIn)){
				return true;
			}
		}
		return false;
	}
	
	public void setWifiVenue(WifiVenue wifiVenue) {
		this.wifiVenue = wifiVenue;
	}
	
	public WifiVenue getWifiVenue() {
		return wifiVenue;
	}
	
	/**
	 * Requires a venue to be set; the venue saves the whole list.
	 */
	public void save(Context context) {
		getWifiVenue().save(context);
	}
	// Deletes the owning venue once its last network is removed
	public boolean remove(Context context, Object object) {
		// Removal uses WifiInfo.equals, so the first entry with the same id is the one removed.
		super.remove(object);
		if (this.size()==0)
			getWifiVenue().delete(context);
		return true;
	}

}
