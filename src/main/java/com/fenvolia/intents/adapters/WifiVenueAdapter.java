/*
 * Binds a WifiVenues collection to a ListView through the shared ArrayListAdapter.
 * ControlWifiVenueFactory creates a ControlWifiVenue row for each WifiVenue, and the base class
 * supplies the rest.
 */
package com.fenvolia.intents.adapters;

import android.app.Activity;
import android.widget.ListView;

import com.fenvolia.common.adapter.ArrayListAdapter;
import com.fenvolia.intents.controls.ControlWifiVenue;
import com.fenvolia.intents.controls.ControlWifiVenueFactory;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;

public class WifiVenueAdapter extends ArrayListAdapter<WifiVenues, WifiVenue, ControlWifiVenue> {
    public WifiVenueAdapter(Activity c, WifiVenues venues, ControlWifiVenueFactory controlVenueFactory,
                               ListView listView) {
        super(c, venues, controlVenueFactory, listView);
    }
}
