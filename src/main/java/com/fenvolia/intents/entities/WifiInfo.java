/*
 * One Wi-Fi network entry, a name and an id, kept in a WifiInfos list. It is stored as "name£id"
 * and parsed back from that form. Delete and save go through the owning list, which passes them to
 * its WifiVenue.
 */
package com.fenvolia.intents.entities;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolia.common.entities.ArrayListAdapterItem;
import com.fenvolia.intents.controls.ControlWifiNetwork;

public class WifiInfo extends ArrayListAdapterItem<WifiInfos, WifiInfo, ControlWifiNetwork>{

	public WifiInfo() {
		super();
	}

	private WifiInfos wifiInfos;
	
	// Parses the "name£id" form written by toString()
	public WifiInfo(String prefString) {
		// Text without "£" leaves both fields null; "Home£" splits to just "Home", so the id stays
		// null, and "£ab" gives an empty name with id "ab".
		if (prefString==null||!prefString.contains("£"))
			return;
		String[] split = prefString.split("£");
		if (split.length>0){
			wifiName = split[0];
			if (split.length>1){
				wifiId = split[1];
			}
		}
	}
	
	private String wifiId;
	
	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}
	
	public String getWifiId() {
		return wifiId;
	}
	
	private String wifiName;
	
	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}
	
	public String getWifiName() {
		return wifiName;
	}
	
	@Override
	public String toString() {
		// The name and id must not contain "£", or a later parse would split at the wrong place.
		return String.format("%s£%s", getWifiName(), getWifiId());
	}
	
	public String toNiceString() {
		return String.format("%s (%s)", getWifiName(), getWifiId());
	}
	
	public void setWifiInfos(WifiInfos wifiInfos) {
		this.wifiInfos = wifiInfos;
	}
	
	public WifiInfos getWifiInfos() {
		return wifiInfos;
	}
	
	/**
	 * Works only once an owning list is set; removal may delete the venue when this was its last
	 * network, and then the venue is saved.
	 */
	public void delete(Context context) {
		if (getWifiInfos()!=null){
			getWifiInfos().remove(context, this);
			save(context);
		}
	}

	/**
	 * Equal ids, or both null (a network typed without a BSSID and reloaded), are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return TextUtils.equals(((WifiInfo)o).getWifiId(), getWifiId());
	}

	public void save(Context context) {
		getWifiInfos().save(context);
	}
	@Override
	public Object getAdapterItemId() {
		// The adapter identifies entries by their network id.
		return getWifiId();
	}
	

}
