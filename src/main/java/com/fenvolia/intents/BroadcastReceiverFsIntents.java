/*
 * Handles two kinds of broadcast. The plugin fire-setting action either changes app settings, when
 * its bundle holds the wifi-near settings key, or runs the checkin described by the intent. Any
 * other action is treated as a wifi state change: once connected, it refreshes the checkin history
 * and checks in at each matching venue. Venues matched by name are found by SSID and the others by
 * BSSID. Errors from either path go to ServiceCheckin.notifyException.
 */
package com.fenvolia.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.IntentChooseSettingsTasker;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.List;

public class BroadcastReceiverFsIntents extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept so checkin can test the wifi scanning setting.
		this.context = context;
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent
				.getAction())) {
			try {
				Bundle bundle = intent.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE);
				if (bundle.containsKey(context.getString(R.string.settings_tasker_wifi_near))) {
					IntentChooseSettingsTasker intentSettings = new IntentChooseSettingsTasker(context, intent);
					List<String> keys = intentSettings.getKeyCodeList();
					for(String key:keys) {
						String taskerValue = intentSettings.getTaskerValue(key);
						ActivityFsIntents.GetterAndSetter getterAndSetter = (ActivityFsIntents.GetterAndSetter) ActivityFsIntents.getSettingsMap(context).get(key);
						// A null, empty or "0" value leaves the setting alone; "2" turns it off,
						// "3" toggles it and any other value, such as "1", turns it on.
						if (taskerValue == null
								|| taskerValue.equals("")
								|| "0".equals(taskerValue))
								continue;
						boolean newSetting = true;
						if ("2".equals(taskerValue)) {
							newSetting = false;
						}
						// "3" toggles the current value of a key that has an entry
						if ("3".equals(taskerValue) && getterAndSetter != null)
						{
							newSetting = !getterAndSetter.getGetter().call();
						}
						// Keys without a map entry, setter or description are skipped without a
						// toast.
						if(getterAndSetter!=null && getterAndSetter.getSetter()!=null && getterAndSetter.getDescription()!=null) {
							getterAndSetter.getSetter().run(newSetting);
							String onOff = newSetting?"on":"off";
							ActivityFsIntents.showToast(context, getterAndSetter.getDescription() + ": " + onOff);
						}
					}
					// A settings bundle never also triggers a checkin.
					return;
				} 
				
				new IntentCheckinTasker(context, intent).checkin();
			} catch (Exception ex) {
				ServiceCheckin.notifyException(context, ex);
			}

		} else {
			try {
				WifiInfo wifiInfo = ActivityFsIntents.getWifiNetworkInfo(context);
				String bssid = wifiInfo.getBSSID();
				String wifiName = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
				// The SSID loses its surrounding quotes, so it can match the names stored for
				// venues.
				int signal = ActivityFsIntents.getSignalLevel(wifiInfo.getRssi());
				// A null BSSID means no connected network, so there is nothing to match.
				if (bssid == null) {
					return;
				}

				NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only a fully connected state goes on, so other steps of a connection are
				// ignored.
				if (netinfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
					return;
				}

				ActivityFsIntents.downloadCheckinHistory(context, false);

				WifiVenues wifiVenues = WifiVenues.getConfiguredWifiVenues(context);

				if (wifiVenues == null) {
					return;
				}

				// A venue can appear in both lists, but the isCheckinByName tests below let it
				// check in through only one of them.
				ArrayList<WifiVenue>venuesByBSSID = wifiVenues.getWifiVenue(bssid);
				ArrayList<WifiVenue>venuesByName = wifiVenues.getWifiVenueByName(wifiName);


				for (WifiVenue venue:venuesByName) {
					if (venue.isCheckinByName()) {
						checkin(venue, signal);						
					}
				}

				for (WifiVenue venue:venuesByBSSID) {
					if(!venue.isCheckinByName()) {
						checkin(venue, signal);						
					}
				}

				return;

			} catch (Exception ex) {
				// The report adds the stored venue preference and the intent URI to help reproduce
				// the failure.
				ServiceCheckin.notifyException(context, ex, "" + ActivityFsIntents.getPreference(context, WifiVenues.PREF_WIFI_VENUES) + "\n" + intent.toURI());
			}
		}

	}
	private void checkin(WifiVenue venue, int signal) {
		// Disabled venues are skipped, and near venues are skipped while wifi scanning is enabled;
		// with scanning off they check in on connection like connected venues.
		if (venue.isEnabled() && !(venue.isNear() && ActivityFsIntents.isWifiScanningEnabled(context))) { 
			IntentCheckinTasker intentTasker = venue
					.getConfiguredIntent();
			
			if (intentTasker != null) {
				intentTasker.checkin();
			} 
								
		}
	}
}
