/*
 * Lists the user's configured Wifi venues and lets them add a venue for the current or a nearby
 * network, edit one by tapping its row and delete one by long-pressing it. It also turns
 * background "Wifi Near" scanning on or off. onCreateSpecific loads the venues once into
 * configuredVenues and builds the list around them. Each add or edit opens ActivityWifiVenue for a
 * result, and onActivityResultSpecific then reschedules the scan and refreshes the list. When the
 * screen is started with a WIFI_ID extra, the toggle and list are not set up until the first
 * result comes back.
 */
package com.fenvolia.intents;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvolia.common.Util;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.common.dialogs.DialogOk;
import com.fenvolia.common.dialogs.DialogOkCancel;
import com.fenvolia.intents.adapters.WifiVenueAdapter;
import com.fenvolia.intents.controls.ControlWifiVenue;
import com.fenvolia.intents.controls.ControlWifiVenueFactory;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

public class ActivityWifiCheckins extends ActivityFsIntents{
	/**
	 * Request code for adding a venue. Edits use the venue id as their request code, so
	 * onActivityResultSpecific treats any other code as a saved edit.
	 */
	private static int newVenueRequest = 1981973;
	public static String WIFI_ID = "WIFI_ID";
	public static String WIFI_NAME = "WIFI_NAME";
	public static String WIFI_VENUE_ID = "WIFI_VENUE_ID";
	public static String SHOW_DIALOG = "showdialog";

	private WifiVenues configuredVenues;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first item of menu_wifi_checkins is enabled only while the device is connected to
		// Wifi. The check reruns each time the menu is about to be shown.
		if (Util.isConnectedToWifi(this)){
			menu.getItem(0).setEnabled(true);
		} else{
			menu.getItem(0).setEnabled(false); 
		}
	return true;
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu_wifi_checkins, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.config_add_current_wifi){
			setNewWifiVenue();
		} else if (itemId == R.id.config_add_near_wifi){
			setNewNearWifiVenue();
		} else{
			// Items this screen doesn't know go to the base class, which decides the return value.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}



	@Override
	protected void onActivityResultSpecific(int requestCode, int resultCode,
			Intent data) {
		// Matching this code means a new venue was added. Any other code came from tapping a row
		// in buildWifiTable.
		if (requestCode==newVenueRequest){
			ListView table = (ListView) findViewById(R.id.listViewWifiNetworks);
			// Opened with WIFI_ID the table has no adapter yet; buildWifiTable below makes it.
			if (table.getAdapter()!=null)
				((WifiVenueAdapter) table.getAdapter()).notifyDataSetChanged();
			showToast(this, "New venue created!");
		} else{
			showToast(this, "Venue saved.");
		}
		// updateNextWifiScanText also reschedules the scan alarm, so a new or changed "Wifi Near"
		// venue takes effect before the list is refreshed.
		updateNextWifiScanText();
		buildWifiTable();
	}



	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wificheckins);
		// Loaded once per creation. buildWifiTable sets the mayor flags on these same venue
		// objects.
		configuredVenues = WifiVenues.getConfiguredWifiVenues(this);
		Intent intent = getIntent();

		new DialogInstructions(this,SHOW_DIALOG,R.string.wifi_checkins_instructions).show();
		setTitle("FsIntents Wifi Check-ins");

		// Opened with a WIFI_ID extra, the scan toggle gets no listener and the list is not built
		// here.
		if(!(intent.hasExtra(WIFI_ID))){
			final ToggleButton buttonToggleScans = (ToggleButton)findViewById(R.id.toggleButtonWifiScans);
			buttonToggleScans.setChecked(isWifiScanningEnabled(this));
			buttonToggleScans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					// Turning scans off is stored only after the info dialog's OK. Turning them on
					// is stored only after OK on the warning dialog. Cancel unchecks the button,
					// which calls this listener again with isChecked false.
					if (!isChecked){
						DialogOk.show(ActivityWifiCheckins.this, "Info", "By turning off Wifi Near, all your \"Wifi Near\" venues will behave as \"Wifi Connected\" venues.", new Runnable() {
							@Override
							public void run() {
								setWifiScanningEnabled(ActivityWifiCheckins.this, isChecked);
								updateNextWifiScanText();
							}
						});
					} else{
						DialogOkCancel.show(ActivityWifiCheckins.this, "Warning", "By turning on Wifi Near your battery may deplete faster, but you can use \"Wifi Near\" venues.\n\n If you cancel now, all your \"Wifi Near\" venues will behave as \"Wifi Connected\" venues.", new Runnable() {

							@Override
							public void run() {

								setWifiScanningEnabled(ActivityWifiCheckins.this, isChecked);
								updateNextWifiScanText();

							}
						}, new Runnable(){
							@Override
							public void run() {
								buttonToggleScans.setChecked(false);
								updateNextWifiScanText();
							}});
					}
				}
			});
			updateNextWifiScanText();
			buildWifiTable();
		}
	}

	private void updateNextWifiScanText() {

		// Scheduling first makes isNextAlarmInTheFuture reflect the current venues and settings.
		// With scanning on but no future alarm, the text reports that no "Wifi Near" venues exist.
		scheduleWifiScan(me);
		TextView textNextWifiScan = (TextView)findViewById(R.id.textViewNextWifiScan);
		boolean nextAlarmInFuture = isNextAlarmInTheFuture(this);
		boolean isWifiScanningEnabled=isWifiScanningEnabled(this);
		if(isWifiScanningEnabled){
			if (nextAlarmInFuture){
				textNextWifiScan.setText(getNextWifiScanMessage(this));
			} else{
				textNextWifiScan.setText("No Wifi scans: no \"Wifi Near\" venues configured.");
			}
			textNextWifiScan.setVisibility(View.VISIBLE);
		} else{
			textNextWifiScan.setText("");
			textNextWifiScan.setVisibility(View.GONE);

		};
	}



	private void buildWifiTable() {
		final ListView table = (ListView) findViewById(R.id.listViewWifiNetworks);

		// The adapter, click listeners and mayorship lookup are set up only on the first build.
		// Later calls just tell the existing adapter its data changed.
		if (table.getAdapter()==null){
			final WifiVenueAdapter wifiVenueAdapter = new WifiVenueAdapter(this,configuredVenues,new ControlWifiVenueFactory(),table);
			table.setAdapter(wifiVenueAdapter);
			table.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
					Intent intent = new Intent(me,ActivityWifiVenue.class);
					// Rows come from ControlWifiVenueFactory, so each clicked view is a
					// ControlWifiVenue. Using the venue id as the request code marks the result as
					// an edit rather than an add.
					ControlWifiVenue venueControl= (ControlWifiVenue)view;
					final WifiVenue venue = venueControl.getItem();
					intent.putExtra(ActivityWifiVenue.WIFI_VENUE_ID,venue.getWifiVenueId());
					me.startActivityForResult(intent, venue.getWifiVenueId());
				}
			});
			table.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,final int position,
				long id) {
					ControlWifiVenue venueControl= (ControlWifiVenue)view;
					final WifiVenue venue = venueControl.getItem();
					DialogOkCancel.show(me, "Delete "+venue.getName(), "Are you sure you want to delete "+venue.getName()+"?", new Runnable(){
						@Override
						public void run() {
							// The row is removed from the adapter by position, then the venue is
							// deleted from storage.
							wifiVenueAdapter.deleteItem(position);
							venue.delete(me);
						}});
					return true;
				}});

		// Sets the mayor flag for each venue whose foursquare venue id appears in the returned
		// string; contains is a plain substring test. Venues with no foursquare venue are skipped.
		// The adapter refresh is posted with runOnUiThread because list views must be updated on
		// the UI thread.
		ActivityFsIntents.getMayorships(this,new ActivityFsIntents.Action<String>(){
			@Override
			public void run(String myMayorships) {
				for (WifiVenue configuredVenue : configuredVenues) {
					if (configuredVenue.getFsVenue()!=null){
						if (myMayorships.contains(configuredVenue.getFsVenue().getVenueId())) configuredVenue.setMayor(true);
					}
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						wifiVenueAdapter.notifyDataSetChanged();
					}});
			} });
		} else{
			WifiVenueAdapter wifiVenueAdapter = (WifiVenueAdapter) table.getAdapter();
			wifiVenueAdapter.notifyDataSetChanged();

		}
	} 


	protected void setNewWifiVenue() {
		Intent intent = new Intent(this,ActivityWifiVenue.class);
		startActivityForResult(intent, newVenueRequest);

	}
	protected void setNewNearWifiVenue() {
		Intent intent = new Intent(this,ActivityWifiVenue.class);
		intent.putExtra(ActivityWifiVenue.IS_NEW_WIFI_NEAR, true);
		startActivityForResult(intent, newVenueRequest);
	}


	/**
	 * A first press of Back reschedules scans and backs up settings before closing. Repeated key
	 * events and other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			scheduleWifiScan(this);
			backupSettings(this);
			finish();
			handled = true;
		}
		else handled=super.onKeyDown(keyCode, event);
		return handled;
	}
}
