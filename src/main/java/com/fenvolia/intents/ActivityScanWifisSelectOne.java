/*
 * Shows each access point from an asynchronous Wi-Fi scan as its own row, sorted by signal level.
 * It returns the tapped row's SSID, BSSID and level through the EXTRA_WIFI_* keys. The scan
 * callback fills wifiList and namesAndIds, which the click handler reads by position. The extra
 * Runnable passed to scanWifiNetworks finishes the activity when it is run.
 */
package com.fenvolia.intents;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityScanWifisSelectOne extends ListActivity {

	List<ScanResult> wifiList;
	List<WifiNameAndId> namesAndIds;
	public static final String EXTRA_WIFI_NAME = "wifiname";
	public static final String EXTRA_WIFI_ID = "wifiid";
	public static final String EXTRA_WIFI_STRENGTH = "wifistrength";
	/**
	 * One list row; toString() produces the displayed text as "name, id: strength".
	 */
	private static class WifiNameAndId implements Comparable<WifiNameAndId>{
		public String name;
		public String id;
		public int signalStrength;
		public WifiNameAndId(String name, String id, int signalStrength){
			this.name = name;
			this.id= id;
			this.signalStrength = signalStrength;
		}
		@Override
		public String toString() {
			return name+", "+id +": "+signalStrength;
		}
		// strongest signal first
		@Override
		public int compareTo(WifiNameAndId another) {
			// Returning a positive value ranks this entry above null, so a null entry sorts first.
			if(another==null)
				return 1;
			// The arguments are reversed so higher levels come first. For this at 3 and another at
			// 1, compare(1, 3) is negative, placing this entry before the other.
			return Integer.compare(another.signalStrength, signalStrength);
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityFsIntents.scanWifiNetworks(this, new ActivityFsIntents.WifiScanResultsReceiver() {
			
			@Override
			public void run(Context context, List<ScanResult> results) {
				try{
					// Results that arrive after the activity has started finishing are ignored, so
					// no adapter is set on a closing screen.
					if(!isFinishing()){
						wifiList = results;
						namesAndIds = getNamesAndIdsFromScanResults(wifiList);
						Collections.sort(namesAndIds);
			            setListAdapter(new ArrayAdapter<WifiNameAndId>(context, R.layout.list_item, namesAndIds));
					}
				}
				catch(Exception e){
					// Any failure while building or showing the list closes the screen without
					// setting a result.
					finish();
				}
			}
		}, new Runnable(){

			@Override
			public void run() {
				finish();
			}
			
		});
	}
	private List<WifiNameAndId> getNamesAndIdsFromScanResults(List<ScanResult> scanResults){
		ArrayList<WifiNameAndId> namesAndIds  = new ArrayList<WifiNameAndId>();
		for(ScanResult scanResult:scanResults){
			// No deduplication happens here, so an SSID with several BSSIDs gives several rows.
			// The raw scan level is mapped through getSignalLevel before it is stored.
			WifiNameAndId nameAndId = new WifiNameAndId(scanResult.SSID, scanResult.BSSID, ActivityFsIntents.getSignalLevel(scanResult.level));
			namesAndIds.add(nameAndId);
		}
		return namesAndIds;
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intentResult = new Intent();
    	WifiNameAndId chosenNetwork =  namesAndIds.get(position);
    	
    	intentResult.putExtra(EXTRA_WIFI_NAME, chosenNetwork.name);
    	intentResult.putExtra(EXTRA_WIFI_ID, chosenNetwork.id);
    	intentResult.putExtra(EXTRA_WIFI_STRENGTH, chosenNetwork.signalStrength);
    	setResult(RESULT_OK,intentResult);
    	finish();
    }
}
