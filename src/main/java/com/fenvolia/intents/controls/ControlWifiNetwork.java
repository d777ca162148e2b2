/*
 * Displays one saved Wi-Fi network, its name and id, with a remove button that calls the base
 * ArrayListAdapterControl's deleteSelf. setWifiInfo swaps the item and refills the views in place,
 * so one row can show another network.
 */
package com.fenvolia.intents.controls;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvolia.common.adapter.IArrayListAdapter;
import com.fenvolia.common.control.ArrayListAdapterControl;
import com.fenvolia.intents.entities.WifiInfo;
import com.fenvolia.intents.entities.WifiInfos;
import com.fenvolia.intents.library.R;

public class ControlWifiNetwork extends ArrayListAdapterControl<WifiInfo, WifiInfos, ControlWifiNetwork> {
    public ControlWifiNetwork(Activity context, WifiInfo wifiInfo, IArrayListAdapter<WifiInfos, WifiInfo> adapter) {
        super(context, wifiInfo, adapter);
    }

    public void setWifiInfo(WifiInfo wifiInfo){
        this.item = wifiInfo;
        populateControl(wifiInfo);
    }

    public WifiInfo getWifiInfo(){
        return this.item;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.control_wifi_network;
    }

    @Override
    public void populateControl(WifiInfo wifiInfo) {
        TextView textName = (TextView) findViewById(R.id.wifi_name);
        textName.setText(wifiInfo.getWifiName());

        TextView textId = (TextView) findViewById(R.id.wifi_id);
        textId.setText(wifiInfo.getWifiId());

        // The listener is set again on every fill, replacing the previous one; it calls deleteSelf
        // on this row whatever network the row currently shows.
        Button buttonRemove = (Button) findViewById(R.id.wifi_remove);
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelf();
            }
        });
    }
}
