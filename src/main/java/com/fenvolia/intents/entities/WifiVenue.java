/*
 * Holds one saved place setting: its wifi entries, an FsVenue, an enabled flag, whether matching
 * is by wifi name or id, a configured IntentCheckinTasker and the near-scan settings. Each venue
 * is written to and read back from one string whose fields are joined by "&_&", and toString
 * writes them in the order the string constructor reads them. A venue belongs to a WifiVenues
 * list: save and delete act through that owner, which writes every venue to the preference at
 * once.
 */
package com.fenvolia.intents.entities;

import android.content.Context;

import com.fenvolia.common.entities.ArrayListAdapterItem;
import com.fenvolia.intents.controls.ControlWifiVenue;

public class WifiVenue extends ArrayListAdapterItem<WifiVenues, WifiVenue, ControlWifiVenue> {

	private WifiInfos wifiInfos;
	private FsVenue fsVenue;
	private int id;
	private String name;
	private WifiVenues wifiVenues;
	/**
	 * When true, a scan matches this venue by network name; when false, by network id.
	 */
	private boolean checkinByName = true;
	private boolean enabled = false;
	private IntentCheckinTasker configuredIntent;
	/**
	 * Near scanning is on for this venue; WifiVenues reads it to decide whether to scan and how
	 * often.
	 */
	private boolean near = false;
	private int checkInterval;
	private int minSignalLevel;
	/**
	 * Cleared and saved after a scan that did not see this venue.
	 */
	private boolean nearActive = false;
	/**
	 * Lives only within one scan callback: set on a match and reset before the callback ends; it
	 * is never written by toString.
	 */
	private boolean nearRightNow = false;
	
	public boolean isNear() {
		return near;
	}

	public void setNear(boolean near) {
		this.near = near;
	}
	private int doubleCheckTime;
	private boolean isMayor;

	public WifiVenue(int id, WifiInfo info, FsVenue venue,WifiVenues venues){
		this.id = id;
		setWifiInfos(new WifiInfos());
		addWifiInfo(info);
		setFsVenue(venue);
		setWifiVenues(venues);
	}
	
	/**
	 * Parts 0 to 6 must be present; parts 7 to 11 are optional, so a shorter string still parses
	 * and gets the defaults (near false, interval 10, nearActive false, signal 0, double check 0).
	 */
	public WifiVenue(Context context, String prefValue){
		if (prefValue!=null){
			String[] parts = prefValue.split("&_&");
			this.setId(Integer.parseInt(parts[0]));
			this.setName(parts[1]);
			this.setWifiInfos(new WifiInfos(parts[2]));
			this.setFsVenue(new FsVenue(parts[3]));
			this.setEnabled(Boolean.parseBoolean(parts[4]));
			this.setCheckinByName(Boolean.parseBoolean(parts[5]));
			// setConfiguredIntent replaces the name just read from part 1 with the intent's blurb,
			// so this call must stay after setName.
			this.setConfiguredIntent(new IntentCheckinTasker(context,parts[6]));
			
			
			this.setNear(getPrefValue(parts,7,false));
			this.setCheckInterval(getPrefValue(parts,8,10));
			this.setNearActive(getPrefValue(parts,9,false));
			this.setMinSignalLevel(getPrefValue(parts,10,0));
			this.setDoubleCheckTime(getPrefValue(parts,11,0));
		}
	}
	
	public void setFsVenue (FsVenue venue){
		this.fsVenue = venue;
	}
	
	public FsVenue getFsVenue(){
		return this.fsVenue;
	}

	/**
	 * The returned flag comes from the WifiInfo overload, which returns false for a duplicate.
	 */
	public boolean addWifiInfo(String wifiId, String wifiName){
		WifiInfo wifiInfo = new WifiInfo();
		wifiInfo.setWifiId(wifiId);
		wifiInfo.setWifiName(wifiName);
		return addWifiInfo(wifiInfo);
	}
	
	/**
	 * Adds only when the list does not already contain the entry, so the return value tells
	 * callers whether anything changed.
	 */
	public boolean addWifiInfo(WifiInfo wifiInfo){
		boolean added = false;
		if (!this.wifiInfos.contains(wifiInfo)){
			this.wifiInfos.add(wifiInfo);
			added = true;
		}
		return added;
	}
	
	/**
	 * Reads part i if the array is long enough, otherwise returns the default.
	 */
	private boolean getPrefValue(String[] parts, int i, boolean defaultValue){
		return parts.length > i ?  Boolean.parseBoolean(parts[i]):defaultValue;
	}

	private int getPrefValue(String[] parts, int i, int defaultValue){
		return parts.length > i ?  Integer.parseInt(parts[i]):defaultValue;
	}
	
	@Override
	public String toString() {
		// The trailing ";" ends the record; WifiVenues splits the whole preference on ";" to get
		// the records back.
		return String.format("%d&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s&_&%s;",this.getWifiVenueId(),this.getName(),this.wifiInfos.toString(),this.fsVenue.toString(), this.isEnabled(), this.isCheckinByName(),this.getConfiguredIntent().toString(),this.isNear(),this.getCheckInterval(),this.isNearActive(),this.getMinSignalLevel(),this.getDoubleCheckTime());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setWifiInfos(WifiInfos wifiInfos) {
		this.wifiInfos = wifiInfos;
		// Links the list back to this venue, so replacing the list also sets that link.
		this.wifiInfos.setWifiVenue(this);
	}
	
	public WifiInfos getWifiInfos(){
		return this.wifiInfos;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWifiVenueId() {
		return id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		// With no explicit name, falls back to the FsVenue's name; null when both are missing.
		if (this.name==null){
			FsVenue venue = getFsVenue();
			if (venue!=null){
				return venue.getVenueName();	
			}
		}
		return this.name;
	}

	public void setWifiVenues(WifiVenues wifiVenues) {
		this.wifiVenues = wifiVenues;
	}

	public WifiVenues getWifiVenues() {
		return wifiVenues;
	}
	
	/**
	 * Writes the whole owning collection, not just this venue, and skips it when there is no
	 * FsVenue.
	 */
	public void save(Context context){
		if (getFsVenue()!=null){
			this.getWifiVenues().save(context);
		}
	}

	public void delete(Context context){
		if (this.getWifiVenues() == null) return;
		// List removal uses equals, which compares only ids, so the entry removed is the first one
		// with this venue's id.
		this.getWifiVenues().remove(this);
		save(context);
	}

	@Override
	public boolean equals(Object o) {
		WifiVenue other = (WifiVenue)o;
		// Identity is the numeric id alone; two venues with the same id are equal whatever their
		// other fields.
		return other.getWifiVenueId()==this.getWifiVenueId();
	}
	
	 @Override
	public int hashCode() {
		return this.getWifiVenueId();
	}

	public void setCheckinByName(boolean checkinByName) {
		this.checkinByName = checkinByName;
	}

	public boolean isCheckinByName() {
		return checkinByName;
	}

	public void setConfiguredIntent(IntentCheckinTasker intent) {
		this.configuredIntent = intent;
		// Setting an intent always overwrites the name with its blurb.
		this.setName(this.configuredIntent.getExtraStringBlurb());
	}

	public IntentCheckinTasker getConfiguredIntent() {
		return configuredIntent;
	}

	public int getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
	}

	public boolean isNearActive() {
		return nearActive;
	}

	public void setNearActive(boolean nearActive) {
		this.nearActive = nearActive;
	}

	public int getMinSignalLevel() {
		return minSignalLevel;
	}

	public void setMinSignalLevel(int minSignalLevel) {
		this.minSignalLevel = minSignalLevel;
	}

	public boolean isNearRightNow() {
		return nearRightNow;
	}

	public void setNearRightNow(boolean nearby) {
		this.nearRightNow = nearby;
	}

	public int getDoubleCheckTime() {
		return doubleCheckTime;
	}

	public void setDoubleCheckTime(int doubleCheckTime) {
		this.doubleCheckTime = doubleCheckTime;
	}

	@Override
	public Object getAdapterItemId() {
		return this.getWifiVenueId();
	}

	public boolean isMayor() {
		return isMayor;
	}

	public void setMayor(boolean isMayor) {
		// Neither this flag nor nearRightNow is part of the saved string.
		this.isMayor = isMayor;
	}

	
}
