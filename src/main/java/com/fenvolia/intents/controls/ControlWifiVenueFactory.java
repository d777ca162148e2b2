/*
 * Builds one ControlWifiVenue for each WifiVenue row a list adapter asks for, handing the control
 * the activity, that row's item and the owning adapter unchanged.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControlFactory;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;

public class ControlWifiVenueFactory implements
ArrayListAdapterControlFactory<ControlWifiVenue, WifiVenue, WifiVenues> {

@Override
public ControlWifiVenue create(Activity context, WifiVenue item,
		IArrayListAdapter<WifiVenues, WifiVenue> adapter) {
	return new ControlWifiVenue(context,item,adapter);
}

}
