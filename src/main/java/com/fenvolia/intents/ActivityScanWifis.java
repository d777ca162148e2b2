/*
 * Lists the distinct SSIDs found by an asynchronous Wi-Fi scan. Tapping a name returns it as the
 * result along with every BSSID seen for it. Long-pressing copies those BSSIDs, joined with "/",
 * to the clipboard and shows them in a toast. wifiList and names are filled only when the scan
 * callback runs, and both item handlers read them by position.
 */
package com.fenvolia.intents;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityScanWifis extends ListActivity {

	/**
	 * Raw scan results, kept so the BSSIDs for an SSID can be looked up after the list is shown.
	 */
	List<ScanResult> wifiList;
	/**
	 * Backs the list adapter, so a ListView position indexes directly into it.
	 */
	List<String> names;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityFsIntents.scanWifiNetworks(this, new ActivityFsIntents.WifiScanResultsReceiver() {
			
			@Override
			public void run(Context context, List<ScanResult> results) {
				wifiList = results;
	            names = getNamesFromScanResults(wifiList);
	            setListAdapter(new ArrayAdapter<String>(context, R.layout.list_item, names));
			}
		});
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String chosenNetwork =  names.get(position);
				ArrayList<String> bssids = getBSSIDsForNetwork(chosenNetwork,wifiList);
				
				String toCopy = "";
				for(String bssid: bssids){
					// For two BSSIDs a and b this builds "a/b/"; the next line cuts the trailing
					// slash to give "a/b".
					toCopy += bssid +"/";
				}
				toCopy = toCopy.substring(0, toCopy.length()-1);
				
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(toCopy);
				ActivityFsIntents.showToast(ActivityScanWifis.this, toCopy);
				clipboard.getText();
				
				return true;
			}
        	
        });
	}

	/**
	 * Keeps first-seen order and drops repeated SSIDs with a linear contains check, so an SSID
	 * broadcast by several access points appears once.
	 */
	private List<String> getNamesFromScanResults(List<ScanResult> scanResults){
		ArrayList<String> names  = new ArrayList<String>();
		for(ScanResult scanResult:scanResults){
			if(!names.contains(scanResult.SSID))
				names.add(scanResult.SSID);
		}
		return names;
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intentResult = new Intent();
    	String chosenNetwork =  names.get(position);
    	ArrayList<String> bssids = getBSSIDsForNetwork(chosenNetwork, wifiList);
    	
    	intentResult.putExtra("network", chosenNetwork);
    	intentResult.putStringArrayListExtra("BSSIDs", bssids);
    	setResult(RESULT_OK,intentResult);
    	finish();
    }
    
    /**
     * Matches SSIDs exactly and case-sensitively, and collects each matching BSSID in scan order,
     * including repeats if the scan lists one twice.
     */
    private ArrayList<String> getBSSIDsForNetwork(String ssid, List<ScanResult> wifiList){
    	ArrayList<String> results = new ArrayList<String>();
		for(ScanResult wifi:wifiList){
			if(wifi.SSID.equals(ssid))
				results.add(wifi.BSSID);
		}
		return results;
    }

}
