/*
 * Builds one ControlWifiNetwork for each WifiInfo row a list adapter asks for, handing the control
 * the activity, that row's item and the owning adapter unchanged.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControlFactory;
import com.fenvolia.intents.entities.WifiInfo;
import com.fenvolia.intents.entities.WifiInfos;

public class ControlWifiNetworkFactory implements
		ArrayListAdapterControlFactory<ControlWifiNetwork, WifiInfo, WifiInfos> {

	@Override
	public ControlWifiNetwork create(Activity context, WifiInfo item,
			IArrayListAdapter<WifiInfos, WifiInfo> adapter) {
		return new ControlWifiNetwork(context,item,adapter);
	}

}
