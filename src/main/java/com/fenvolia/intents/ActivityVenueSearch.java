/*
 * Lets the user pick a Foursquare venue and returns it as the activity result, optionally with a
 * shout text. Location comes from getCurrentLocation, the last known device location, or a point
 * picked in ActivityChooseLocation. The search step (actionToSearch) first shows cached venues and
 * then runs a live search with fillVenuesControl as the callback. When auto-refresh is on, each
 * completed live fill starts a countdown in refreshAfterTime, which ends in
 * refreshLocationAndSearch and so repeats the cycle. The shared flags running, manualLocation and
 * alreadyRefreshing control that loop.
 */
package com.fenvolia.intents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvolia.common.Preferences;
import com.fenvolia.common.Util;
import com.fenvolia.common.dialogs.DialogInput;
import com.fenvolia.common.dialogs.DialogInstructions;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.intents.adapters.VenueSearchAdapter;
import com.fenvolia.intents.entities.foursquare.Venue;
import com.fenvolia.intents.fsactions.FoursquareVenueSearch;
import com.fenvolia.intents.library.R;
import com.fenvolia.web.HttpRequest;

import java.util.ArrayList;

public class ActivityVenueSearch extends ActivityFsIntents {
	/**
	 * Request code that onActivityResult checks to recognise a location returned by
	 * ActivityChooseLocation.
	 */
	private static int REQUEST_CODE_CHOOSE_LOCATION = 2134312;
	private static final float ROTATE_FROM = 0.0f;
	/**
	 * Three full turns, which setRefreshImage plays over 3000 ms.
	 */
	private static final float ROTATE_TO = 3.0f * 360.0f;
	/**
	 * Location used by searches started from the button, the Enter key or a chosen location; null
	 * until one is known.
	 */
	private Location lastKnownLocation;
	/**
	 * Set once the user picks a location by hand; after that, device fixes no longer overwrite
	 * lastKnownLocation.
	 */
	private boolean manualLocation = false;
	/**
	 * Read by the refreshAfterTime countdown, which skips its waiting steps while the activity is
	 * stopped.
	 */
	private boolean running = true;

	@Override
	protected void onStop() {
		super.onStop();
		running = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		running = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
	}

	private void updateStatus(final String status) {
		updateStatus(status, true);
	}

	/**
	 * Posts to the UI thread so that worker threads can call it, such as the retry callback and
	 * the countdown thread; any exception is ignored.
	 */
	private void updateStatus(final String status, final boolean isDoingSomething) {
		final PullToRefreshListView listVenues = (PullToRefreshListView) findViewById(R.id.listViewVenues);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					setProgressBarIndeterminateVisibility(isDoingSomething);
					setTitle(status);
					listVenues.setRefreshingLabel(status);
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Hides the spinner and resets the title; fillVenuesControl calls it before each list update.
	 */
	private void dismissStatus() {
		try {
			if (mProgress != null)
				mProgress.dismiss();
			setProgressBarIndeterminateVisibility(false);
			ActivityVenueSearch.this.setTitle("FsIntents");
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_venue_search);
		final FoursquareVenueSearch venueSearch = new FoursquareVenueSearch(this);
		final PullToRefreshListView listVenues = (PullToRefreshListView) findViewById(R.id.listViewVenues);
		final EditText textBoxSearch = (EditText) findViewById(R.id.editTextSearchQuery);

		// A tap returns the venue with no shout.
		listVenues.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResultAndExit((Venue) listVenues.getRefreshableView().getItemAtPosition(position));
			}
		});
		// Long-press asks for shout text first; returning true consumes the event so the tap
		// handler does not also fire.
		listVenues.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogInput.show(ActivityVenueSearch.this, "Shout!", "Let it all out, like they say... Add a comment on this check-in.", new com.fenvolia.common.action.Action<String>() {
					@Override
					public void run(String shout) {
						setResultAndExit((Venue) listVenues.getRefreshableView().getItemAtPosition(position), shout);
					}
				});
				return true;
			}
		});
		// Callback that fills the list on the UI thread. The second argument is false for cache
		// fills (fillVenuesFromCache) and is passed as true to venueSearch.search.
		fillVenuesControl = new com.fenvolia.common.action.Action2<ArrayList<Venue>, Boolean>() {
			@Override
			public void run(final ArrayList<Venue> venues, final Boolean autoRefresh) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissStatus();
						// A null list leaves the current adapter in place.
						if (venues != null) {
							listVenues.getRefreshableView().setAdapter(new VenueSearchAdapter(ActivityVenueSearch.this, venues));
						}
						// Only this branch schedules the next auto-refresh and closes the
						// pull-to-refresh spinner.
						if (autoRefresh) {
							new DialogInstructions(ActivityVenueSearch.this, "customshout1", R.string.instructions_2step_shout).show();
							new DialogInstructions(ActivityVenueSearch.this, "pulltorefresh1", R.string.instructions_pull_to_refresh).show();
							refreshAfterTime();
							listVenues.onRefreshComplete();
						}
					}
				});

			}
		};
		// Search step that receives a location, usually from getCurrentLocation. A null location
		// falls back to the device's last known one.
		actionToSearch = new Action<Location>() {
			@Override
			public void run(Location location) {
				if (location == null) {
					location = Util.getLastKnownLocation(ActivityVenueSearch.this);
				}
				if (!manualLocation)
					lastKnownLocation = location;
				// Cached venues are shown at once so the list is filled while the network request
				// runs.
				fillVenuesFromCache(venueSearch);
				// A live search needs both a connection and a location.
				if (Util.isThereInternetConnection(ActivityVenueSearch.this) && location != null) {
					updateStatus("Searching for venues...");
					venueSearch.search(textBoxSearch.getText().toString(), location, new HttpRequest.HttpRequestRetryAction() {
						@Override
						public void doAction(int numberOfRetry, int totalRetries) {
							updateStatus("Still searching (retry " + numberOfRetry + "/" + totalRetries + ")...");
						}
					}, fillVenuesControl, true);
				} else {
					// With no connection or no location, the countdown uses the short interval in
					// refreshAfterTime to retry soon.
					refreshAfterTime();
				}
			}
		};
		// Cached venues are shown before the first location request so the list is not empty while
		// a fix is obtained.
		fillVenuesFromCache(venueSearch);
		refreshLocationAndSearch();
		ImageButton buttonSearch = (ImageButton) findViewById(R.id.imageButtonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchWithLatestLocation();
			}
		});
		final ImageButton buttonRefresh = (ImageButton) findViewById(R.id.imageButtonRefresh);
		setRefreshImage(buttonRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogInstructions(ActivityVenueSearch.this, "autorefreshbutton", R.string.instructions_auto_refresh_button).show();
				// Flips the stored auto-refresh flag. The toast names the new state, and the icon
				// animation is updated to match.
				boolean isOn = Preferences.getScreenPreferenceBoolean(ActivityVenueSearch.this, R.string.setting_auto_refresh_venue_select);
				String newState = "on";
				if (isOn)
					newState = "off";
				Preferences.setScreenPreference(ActivityVenueSearch.this, R.string.setting_auto_refresh_venue_select, !isOn);
				showToast(ActivityVenueSearch.this, "Auto-Refresh " + newState);
				refreshAfterTime();
				setRefreshImage(buttonRefresh);
			}
		});
		ImageButton buttonChooseLocation = (ImageButton) findViewById(R.id.imageButtonChooseLocation);
		buttonChooseLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent choose = new Intent(ActivityVenueSearch.this, ActivityChooseLocation.class);
				if (lastKnownLocation == null) {
					lastKnownLocation = Util.getLastKnownLocation(ActivityVenueSearch.this);
				}
				if (lastKnownLocation != null) {
					choose.putExtra(ActivityChooseLocation.LOCATION_LATITUDE, lastKnownLocation.getLatitude());
					choose.putExtra(ActivityChooseLocation.LOCATION_LONGITUDE, lastKnownLocation.getLongitude());
				}
				// Tells the chooser that the current location was picked by hand.
				if (manualLocation)
					choose.putExtra(ActivityChooseLocation.FAKE_LOCATION_CHOSEN, true);
				startActivityForResult(choose, REQUEST_CODE_CHOOSE_LOCATION);
			}
		});
		listVenues.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLocationAndSearch();
			}
		});
		textBoxSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					searchWithLatestLocation();
					handled = true;
				}
				return handled;
			}

		});
	}

	ProgressDialog mProgress;

	public void setRefreshImage(ImageButton buttonRefresh) {
		// Spins the refresh icon about its own centre while auto-refresh is on; when off, any
		// running spin is cleared.
		RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration((long) 3000);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		if (!Preferences.getScreenPreferenceBoolean(ActivityVenueSearch.this, R.string.setting_auto_refresh_venue_select))
			buttonRefresh.clearAnimation();
		else
			buttonRefresh.startAnimation(rotateAnimation);
	}

	Action<Location> actionToSearch = null;
	com.fenvolia.common.action.Action2<ArrayList<Venue>, Boolean> fillVenuesControl = null;

	public void fillVenuesFromCache(final FoursquareVenueSearch venueSearch) {
		// Calling run() instead of start() runs the body on the calling thread, so the cached
		// venues are shown before this method returns.
		new Thread() {
			@Override
			public void run() {
				Location location = lastKnownLocation;
				if (location == null)
					location = Util.getLastKnownLocation(ActivityVenueSearch.this);
				ArrayList<Venue> venues = venueSearch.getCachedVenues(location);
				fillVenuesControl.run(venues, false);
			}
		}.run();

	}

	/**
	 * Starts the whole cycle: get a location, then actionToSearch runs the search.
	 */
	public void refreshLocationAndSearch() {
		updateStatus("Refreshing Location...");
		getCurrentLocation(ActivityVenueSearch.this, false, actionToSearch);
	}

	public void searchWithLatestLocation() {
		// Passes the held location. When it is null, actionToSearch falls back to the device's
		// last known location.
		actionToSearch.run(lastKnownLocation);
	}

	private void setResultAndExit(Venue venue) {
		setResultAndExit(venue, null);
	}

	/**
	 * Builds the Tasker plugin result: the venue name is the blurb, and the bundle holds the venue
	 * id and the shout under "shoutpa". A tap stores a null shout.
	 */
	private void setResultAndExit(Venue venue, String shout) {
		final Intent intentResult = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putString(VENUE_ID, venue.getId());
		bundle.putString("shoutpa", shout);
		intentResult.putExtra(IntentTaskerPlugin.EXTRA_BLURB, venue.getName());
		intentResult.putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle);
		ActivityVenueSearch.this.setResult(RESULT_OK, intentResult);
		ActivityVenueSearch.this.finish();
	}

	/**
	 * Stops a second countdown from starting while one is running; it is reset on the UI thread
	 * just before the refresh fires.
	 */
	boolean alreadyRefreshing = false;

	public void refreshAfterTime() {
		if (!alreadyRefreshing) {
			alreadyRefreshing = true;
			boolean hasInternet = Util.isThereInternetConnection(this);
			if (running && Preferences.getScreenPreferenceBoolean(this, R.string.setting_auto_refresh_venue_select)) {
				int minutesDefault = Preferences.getScreenPreferenceInt(this, R.string.setting_auto_refresh_venue_select_interval, 5);
				int refreshTimeUnit = Preferences.getScreenPreferenceInt(this, R.string.settings_venue_refresh_time_unit, 60);
				int minimumRefreshAggressivenessInSeconds = Preferences.getScreenPreferenceInt(this,
						R.string.setting_aggressive_auto_refresh_venue_select_interval, 1);
				// With a connection the delay is interval × unit seconds, e.g. 5 × 60 gives 300000
				// ms. Without one it is the aggressive interval in seconds, e.g. 1 gives 1000 ms.
				int refreshTime = hasInternet ? minutesDefault * 1000 * refreshTimeUnit : minimumRefreshAggressivenessInSeconds * 1000;
				// The wait is split into ten steps so the title can count down. With 300000 ms
				// each step is 30000 ms, and after step 1 the title reads 270 seconds.
				final int refreshTimePartial = refreshTime / 10;
				final int refreshTimeFinal = refreshTime;
				updateStatus("Refreshing in " + (refreshTime / 1000) + " seconds", false);
				new Thread() {
					@Override
					public void run() {
						try {
							for (int i = 1; i <= 10; i++) {
								// Steps are skipped while the activity is stopped
								if (running) {
									sleep(refreshTimePartial);
									updateStatus("Refreshing in " + ((refreshTimeFinal - (refreshTimePartial * i)) / 1000)
											+ " seconds", false);
								}
							}
						} catch (InterruptedException e) {

						}
						// Runs after all ten steps, including when steps were skipped because the
						// activity stopped. It then starts the next location refresh and search.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								alreadyRefreshing = false;
								refreshLocationAndSearch();
							}
						});
					}
				}.start();
			} else {
				alreadyRefreshing = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_CODE_CHOOSE_LOCATION) {
			// Missing extras default to latitude and longitude 0. manualLocation is set so later
			// device fixes do not replace this point.
			lastKnownLocation = new Location(LocationManager.NETWORK_PROVIDER);
			lastKnownLocation.setLatitude(data.getDoubleExtra(ActivityChooseLocation.LOCATION_LATITUDE, 0));
			lastKnownLocation.setLongitude(data.getDoubleExtra(ActivityChooseLocation.LOCATION_LONGITUDE, 0));
			manualLocation = true;
			searchWithLatestLocation();
		}

	}
}
