/*
 * Binds a WifiInfos collection to a ListView through the shared ArrayListAdapter.
 * ControlWifiNetworkFactory creates a ControlWifiNetwork row for each WifiInfo, and the base class
 * supplies the rest.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.widget.ListView;

import com.fenvolia.common.adapter.ArrayListAdapter;
import com.fenvolia.intents.controls.ControlWifiNetwork;
import com.fenvolia.intents.controls.ControlWifiNetworkFactory;
import com.fenvolia.intents.entities.WifiInfo;
import com.fenvolia.intents.entities.WifiInfos;

public class WifiNetworkAdapter extends ArrayListAdapter<WifiInfos, WifiInfo, ControlWifiNetwork> {
    public WifiNetworkAdapter(Activity c, WifiInfos wifiInfos, ControlWifiNetworkFactory controlFactory,
                               ListView listView) {
        super(c, wifiInfos, controlFactory, listView);
    }
}
