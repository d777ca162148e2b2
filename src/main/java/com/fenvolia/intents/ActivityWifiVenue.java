/*
 * Lets the user set up one wifi venue: a list of wifi networks tied to a place and a configured
 * checkin intent. On creation it loads the saved venues, then either edits the venue whose id was
 * passed or creates a new one and fills it from the connected network or from a near-network
 * picker. Networks are added from the options menu, and each addition saves the venue and
 * refreshes the list. Choosing a place through the inherited chooser stores it and binds the
 * radios and seekbars. A venue that still has no place is removed on back press or destroy.
 */
package com.fenvolia.intents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvolia.common.Util;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.common.dialogs.DialogOkCancel;
import com.fenvolia.intents.adapters.WifiNetworkAdapter;
import com.fenvolia.intents.controls.ControlWifiNetworkFactory;
import com.fenvolia.intents.entities.FsVenue;
import com.fenvolia.intents.entities.IntentCheckinTasker;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Most handlers read wifiVenue without a null check, so they rely on onCreateSpecific having set
 * it.
 */
public class ActivityWifiVenue extends ActivityFsIntents  {
	TextView textTitle;
	/**
	 * Intent extra holding a venue id; when present the activity edits that venue, and when absent
	 * it creates a new one.
	 */
	public static final String WIFI_VENUE_ID = "wifivenueid";
	/**
	 * Read only when no venue id is passed: true opens the near-network picker instead of using
	 * the connected network.
	 */
	public static final String IS_NEW_WIFI_NEAR = "newwifinear";
	private WifiVenue wifiVenue = null;
	private WifiVenues wifiVenues = null;
	RadioButton radioByName;
	RadioButton radioById;
	RadioButton radioByConnected;
	RadioButton radioByNear;
	/**
	 * Holds the check interval, which saveLevels raises to at least MINIMUM_WIFI_SCAN_INTERVAL.
	 */
	SeekBar seekbarInterval;
	SeekBar seekbarSignalLevel;
	Button buttonSetCurrentSignalLevel;
	TextView textViewCheckInterval;
	TextView textViewSignalLevel;
	
	@Override
	public void onActivityResultCancel() {
		// A cancelled result with no place yet closes the activity, and onDestroy then discards
		// the placeless venue.
		if (wifiVenue==null || wifiVenue.getFsVenue()==null)
			finish();
	}
	
	/**
	 * Marks results from the near-network picker; any other request code is handled as a
	 * multi-network scan result.
	 */
	private static int nearReq = 1981973;
	
	@Override
	protected void onActivityResultSpecific(int requestCode, int resultCode, Intent data) {
		if(requestCode==nearReq) {
			onWifiNearNetworkSelected(requestCode, resultCode, data);
		} else {
			onMultipleWifiNetworksSelected(requestCode, resultCode, data);			
		}
		// After any result the place chooser opens, but only while the venue still has no place.
		this.chooseFsVenue(false);
	}
	
	public void chooseFsVenue(boolean force) {
		// force reopens the chooser even when a place is set; the calls in this class pass false.
		if(wifiVenue.getFsVenue()==null||force) {
			choosePlaceFoursquareTasker();
		}
	}	
	
	private void onWifiNearNetworkSelected(int requestCode, int resultCode, Intent data) {
		String id = data.getStringExtra(ActivityScanWifisSelectOne.EXTRA_WIFI_ID);
		String name = data.getStringExtra(ActivityScanWifisSelectOne.EXTRA_WIFI_NAME);	
		// Defaults to -1 when the extra is missing, and setWifiNearSettings then clamps the
		// minimum level to 0.
		int strength = data.getIntExtra(ActivityScanWifisSelectOne.EXTRA_WIFI_STRENGTH, -1);
		// A null message means no toast on success, though a rejected network still shows
		// wifi_not_added.
		addWifiInfo(id, name, null);
		setWifiNearSettings(strength);
	}
	
	private void onMultipleWifiNetworksSelected(int requestCode, int resultCode, Intent data) {
    	ArrayList<String> ids = data.getStringArrayListExtra("BSSIDs");
    	String name = data.getStringExtra("network");
    	// Both overloads save at once; a venue without a place is saved once it has one.
    	addWifiInfo(ids, name);
	}
	
	
	@Override
	protected void onTaskerVenueConfigured(int wifiVenueId, IntentCheckinTasker data) {
		// The superclass handles the result first; the venue is then updated only if it exists.
		super.onTaskerVenueConfigured(wifiVenueId, data);
		
		if (wifiVenue!=null) {
			wifiVenue.setConfiguredIntent(data);
			wifiVenue.save(me);
		}
	}
	
	@Override
	protected void onTaskerVenueChosen(IntentCheckinTasker data, FsVenue venue) {
		super.onTaskerVenueChosen(data, venue);
		// Stores the chosen intent and place, offers an immediate checkin and shows the delete
		// instructions; populateControl now gets past its place check.
		wifiVenue.setConfiguredIntent(data);
		wifiVenue.setFsVenue(venue);
		showNewVenueDialog(wifiVenue);
		new DialogInstructions(me, "deleteVenue", R.string.instructions_delete_Wifi_venue).show();
		populateControl();
	}
	
	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		// setControlHandlers looks up views, so it must follow setContentView and come before
		// populateControl, which uses the fields it sets.
		setContentView(R.layout.control_wifi_venue);
		this.setControlHandlers();
		Intent intent = getIntent();
		wifiVenues = WifiVenues.getConfiguredWifiVenues(me);
		if (intent.hasExtra(WIFI_VENUE_ID)) {
			int wifiVenueId = this.getIntent().getIntExtra(WIFI_VENUE_ID, 0);
			// An existing venue is shown at once; its place is already set, so populateControl
			// fills the controls.
			wifiVenue = wifiVenues.getWifiVenue(wifiVenueId);
			this.populateControl();
		} else {
			// The new venue is removed again on back or destroy unless a place gets chosen for it.
			wifiVenue = wifiVenues.createNewWifiVenue();
			boolean isNear = intent.getBooleanExtra(IS_NEW_WIFI_NEAR, false);
			if (!isNear) {
				setCurrentWifiVenue();
			} else {
				setNearWifiVenue();
			}
			
		}

	}
	protected void setCurrentWifiVenue() {
		WifiInfo wifiInfo = Util.getCurrentWifiNetwork(me);
		// Uses the connected network's BSSID and SSID (without Android's quotes), with no toast on success.
		addWifiInfo(wifiInfo.getBSSID(), wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1"), null);
		// Opens the place chooser only if this venue has no place yet.
		chooseFsVenue(false);
	}

	protected void setNearWifiVenue() {
		// Uses nearReq, so the pick arrives in onWifiNearNetworkSelected and switches the venue to
		// near mode.
		startActivityForResult(new Intent(me, ActivityScanWifisSelectOne.class), nearReq);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu_wifi_venue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item counts as handled; unknown items go to the superclass.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.config_add_network) {
			setCurrentWifiVenue();
		} else if (itemId==R.id.config_add_near_network) {
			addNearWifiNetwork();
		} else if (itemId==R.id.config_add_networks_in_range) {
			addMultipleNetworks();
		} else if (itemId==R.id.config_add_manual_network) {
			addManualWifiNetwork();
		} else if (itemId==R.id.config_configure_wifi_venue) { 
			configureCheckin();
		} else if(itemId==R.id.config_checkin_wifi_venue) {
			// The dialog appears only when the venue has a place with a name.
			showNewVenueDialog(wifiVenue);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	
	public void addManualWifiNetwork() {
		// OK adds a network but leaves the dialog open, so several can be entered; only Close
		// dismisses it.
		final Dialog dialog = new Dialog(me);

		dialog.setContentView(R.layout.manual_network_dialog);
		dialog.setTitle("Manual Wifi Network");
		final EditText textSSID = (EditText)dialog.findViewById(R.id.edittextSSID);
		final EditText textBSSID = (EditText)dialog.findViewById(R.id.edittextBSSID);
		Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
		Button buttonClose = (Button)dialog.findViewById(R.id.buttonClose);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are passed as typed; the venue's addWifiInfo decides whether the pair
				// is accepted.
				addWifiInfo(textBSSID.getText().toString(), textSSID.getText().toString(), "Manual Network Added");
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	public void addNearWifiNetwork() {
		startActivityForResult(new Intent(me, ActivityScanWifisSelectOne.class), nearReq);
	}
	public void configureCheckin() {
		// Passes the current intent and venue id, so the edited intent comes back through
		// onTaskerVenueConfigured with this id.
		choosePlaceFoursquareTasker(wifiVenue.getConfiguredIntent(), wifiVenue.getWifiVenueId());
	}
	
	public void addMultipleNetworks() {
		Intent intent = new Intent();
		intent.setClass(me, ActivityScanWifis.class);
		// The venue id serves as the request code; onActivityResultSpecific sends every code
		// except nearReq to onMultipleWifiNetworksSelected.
		me.startActivityForResult(intent, wifiVenue.getWifiVenueId());
	}

	/**
	 * Refresh, save and the optional toast happen only when the venue accepts the network;
	 * otherwise a wifi_not_added toast is shown.
	 */
	public void addWifiInfo(String textBSSID, String textSSID, String addedMessage) {
		if (wifiVenue.addWifiInfo(textBSSID, textSSID)) {
			updateWifiNetworks();
			wifiVenue.save(me);
			if (addedMessage!=null)
				showToast(me, addedMessage);
		} else {
			showToast(me, R.string.wifi_not_added);
		}
	}
	
	/**
	 * The per-id results are ignored and no toast is shown; the list is refreshed and saved even
	 * for an empty id list.
	 */
	public void addWifiInfo(List<String> ids, String name) {
		for (String id : ids) {
			wifiVenue.addWifiInfo(id, name);
		}
		updateWifiNetworks();
		wifiVenue.save(me);		
	}

	/**
	 * The first call builds the adapter over the venue's network list; later calls only tell the
	 * existing adapter its data changed.
	 */
	private void updateWifiNetworks() {
		ListView networks = (ListView) findViewById(R.id.listViewWifiNetworks);
		WifiNetworkAdapter adapter = (WifiNetworkAdapter) networks.getAdapter();
		if (adapter == null) {
			networks.setAdapter(new WifiNetworkAdapter(me, wifiVenue.getWifiInfos(), new ControlWifiNetworkFactory(), networks));
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Shows nothing unless the venue, its place and the place name are all non-null; Yes triggers
	 * the configured checkin and No does nothing.
	 */
	private void showNewVenueDialog(WifiVenue configuredVenue) {
		if (configuredVenue != null) {
			FsVenue fsVenue = configuredVenue.getFsVenue();

			if (fsVenue != null) {

				String venueName = fsVenue.getVenueName();

				if (venueName != null) {
					String message = String.format("Checkin now at %s?",
							venueName);
					AlertDialog.Builder dialog = new AlertDialog.Builder(me).setIcon(R.drawable.icon).setMessage(message).setTitle("Wifi Netword assigned").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							configuredVenue.getConfiguredIntent().checkin();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					dialog.show();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a venue that never got a place so no placeless entry stays saved.
		if (wifiVenue.getFsVenue() == null) {
			wifiVenues.remove(me, wifiVenue);
		}
	}
	
	/**
	 * Switches to near mode with a 30 interval and matching by id; the minimum level is the picked
	 * strength minus 2, floored at 0, so 5 gives 3 and 1 gives 0.
	 */
	public void setWifiNearSettings(int selectedWifiNetworkStrength) {
		wifiVenue.setNear(true);
		wifiVenue.setCheckInterval(30);
		wifiVenue.setCheckinByName(false);
		wifiVenue.setMinSignalLevel(Math.max(selectedWifiNetworkStrength - 2, 0));
		wifiVenue.save(me);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the first back press, a venue with a place returns RESULT_OK with its id; otherwise
		// the venue is removed and normal back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if ((wifiVenue.getFsVenue()!=null)) {
				Intent intent = new Intent();
				intent.putExtra(ActivityWifiCheckins.WIFI_VENUE_ID, wifiVenue.getWifiVenueId());
				setResult(RESULT_OK, intent);
				finish();
				return true;
			} else {
				wifiVenues.remove(me, wifiVenue);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void handleVisibility() {
		boolean wifiNearEnabled = true;
		View viewNearSettings = this.findViewById(R.id.wifi_near_settings);
		// The near settings block is shown only while the venue is in near mode.
		if (wifiNearEnabled) {
			findViewById(R.id.radio_checkin_by_wifi_near).setVisibility(View.VISIBLE);
			if (wifiVenue.isNear()) {
				viewNearSettings.setVisibility(View.VISIBLE);
			} else {
				viewNearSettings.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.radio_checkin_by_wifi_near).setVisibility(View.GONE);
			viewNearSettings.setVisibility(View.GONE);
		}
		
	}
	private void setSignalLevel() {
		// The label shows the raw seekbar progress.
		String value = Integer.toString(seekbarSignalLevel.getProgress());
		textViewSignalLevel.setText(value);
	}
	
	private void saveLevels() {
		int valueCheckInterval = seekbarInterval.getProgress();
		// An interval below the minimum is raised to it and the seekbar is moved to match, which
		// also updates the interval label.
		if (valueCheckInterval<ActivityFsIntents.MINIMUM_WIFI_SCAN_INTERVAL) {
			valueCheckInterval = ActivityFsIntents.MINIMUM_WIFI_SCAN_INTERVAL;
			this.seekbarInterval.setProgress(valueCheckInterval);
		}
		wifiVenue.setCheckInterval(valueCheckInterval);		
		wifiVenue.setMinSignalLevel(seekbarSignalLevel.getProgress());
		wifiVenue.save(me);
	}

	private void setInterval() {
		int value = seekbarInterval.getProgress();
		textViewCheckInterval.setText(String.valueOf(value));
	}
	
	
	private void setControlHandlers() {
		radioByName = (RadioButton)this.findViewById(R.id.radio_checkin_by_name);
		radioById = (RadioButton)this.findViewById(R.id.radio_checkin_by_id);
		radioByConnected = (RadioButton)this.findViewById(R.id.radio_checkin_by_wifi_connected);
		radioByNear = (RadioButton)this.findViewById(R.id.radio_checkin_by_wifi_near);
		this.textTitle = (TextView)this.findViewById(R.id.title);
		seekbarInterval = (SeekBar) findViewById(R.id.seekbarInterval);
		seekbarSignalLevel = (SeekBar) findViewById(R.id.seekbarSignalLevel);
		buttonSetCurrentSignalLevel = (Button) findViewById(R.id.wifi_set_current_signal);
		textViewCheckInterval = (TextView)findViewById(R.id.textViewCheckInterval);
		textViewSignalLevel  = (TextView)findViewById(R.id.textViewSignalLevel);
		// Each change is saved at once, including the ones fired by populateControl's setChecked
		// calls.
		radioByName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wifiVenue.setCheckinByName(isChecked);
				wifiVenue.save(me);
			}
		});
		
		radioByNear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wifiVenue.setNear(isChecked);
				wifiVenue.save(me);
				handleVisibility();
				// Turning near mode on while wifi scanning is disabled asks whether to enable
				// scanning.
				if (isChecked && !ActivityFsIntents.isWifiScanningEnabled(me)) {
					DialogOkCancel.show(me, "Warning", "Wifi Near is disabled. If you don't enable it, venues will always behave like \"Wifi Connected\" venues.\n\nEnable Wifi Near now?", new Runnable() {
						
						@Override
						public void run() {
							ActivityFsIntents.setWifiScanningEnabled(me, true);							
						}
					});
				}
			}
		});

		seekbarInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				saveLevels();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}       

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setInterval();
			}
		});

		
		
		buttonSetCurrentSignalLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean found = false;
				
				// For venues matched by id, the connected network is tried first: a stored id
				// equal to its BSSID sets the level from its RSSI without a scan.
				if (!wifiVenue.isCheckinByName()) {
					WifiInfo currentNetwork = getWifiNetworkInfo(me);
					for(com.fenvolia.intents.entities.WifiInfo wifiInfo:wifiVenue.getWifiInfos()) {
						if (wifiInfo.getWifiId() != null && wifiInfo.getWifiId().equals(currentNetwork.getBSSID())) {
							int signalLevel = getSignalLevel(currentNetwork.getRssi());
							seekbarSignalLevel.setProgress(signalLevel);
							saveLevels();
							found = true;
						}
					}
				}
				
				// When no connected match is found, including for all venues matched by name, a
				// scan is started and its results decide the level.
				if (!found) {
					scanWifiNetworks(me, new WifiScanResultsReceiver() {
						
						@Override
						public void run(Context context, List<ScanResult> scanResults) {
							if(wifiVenue.isCheckinByName()) {
								// Picks the strongest scan result whose SSID equals a stored name;
								// because maxSignal starts at 0, a match at level 0 is never taken
								// and the toast is shown.
								int maxSignal = 0;
								ScanResult bestMatch = null;
								for(ScanResult scanResult:scanResults) {
									int signalLevelForNetwork = getSignalLevel(scanResult.level);
									for(com.fenvolia.intents.entities.WifiInfo wifiInfo: wifiVenue.getWifiInfos()) {
										if(wifiInfo.getWifiName().equals(scanResult.SSID)) {
											if (signalLevelForNetwork>maxSignal) {
												maxSignal = signalLevelForNetwork;
												bestMatch = scanResult;
											}
										}	
									}
								}
								if (bestMatch!=null) {
									seekbarSignalLevel.setProgress(maxSignal);
									saveLevels();									
								} else {
									showToast(context, "Network not available");
								}
								return;
							}
							
							boolean found;
							found = false;
							// Uses the first scan result, in list order, whose BSSID matches a
							// stored id, not the strongest one.
							for(ScanResult scanResult:scanResults) {
								for(com.fenvolia.intents.entities.WifiInfo wifiInfo: wifiVenue.getWifiInfos()) {
									if(scanResult.BSSID.equals(wifiInfo.getWifiId())) {
										int signalLevel = getSignalLevel(scanResult.level);
										seekbarSignalLevel.setProgress(signalLevel);
										saveLevels();
										found = true;
										break;
									}
								}
								if(found) {
									break;
								}
							}
							if (!found) {
								Toast.makeText(context, "Network not available", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
		
		seekbarSignalLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				saveLevels();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}       

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSignalLevel();
			}
		});
		
		
	}
	
	private void populateControl(){
		// Without a place there is nothing to show yet; onTaskerVenueChosen calls this again once
		// one is set.
		if (wifiVenue == null 
			|| wifiVenue.getFsVenue()==null)
			return;
		
		textTitle.setText(wifiVenue.getName());
		
		updateWifiNetworks();
		radioByName.setChecked(wifiVenue.isCheckinByName());
		radioById.setChecked(!wifiVenue.isCheckinByName());
		radioByConnected.setChecked(!wifiVenue.isNear());
		radioByNear.setChecked(wifiVenue.isNear());
		handleVisibility();
		seekbarInterval.setProgress(wifiVenue.getCheckInterval());
		seekbarSignalLevel.setProgress(wifiVenue.getMinSignalLevel());
		// Persists the levels, including an interval clamped up to the minimum.
		saveLevels();
		setSignalLevel();
		setInterval();
		setTitle(wifiVenue.getName());
	}
	
}
