package com.fenvolia.common.activity;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * A map centred on the location given in the LOCATION_LATITUDE/LOCATION_LONGITUDE extras
 * (doubles). A tap on the map picks that point: it comes back under the same extras with
 * RESULT_OK.
 */
public class ActivityChooseLocation extends MapActivity {
	public static String LOCATION_LATITUDE = "locationlatitude";
	public static String LOCATION_LONGITUDE = "locationlongitude";
	private static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
	private static final int ZOOM_LEVEL = 15;

	protected MapView mapView;
	/**
	 * Null when the intent has no location.
	 */
	protected Location initialLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.hasExtra(LOCATION_LATITUDE) && intent.hasExtra(LOCATION_LONGITUDE)) {
			initialLocation = new Location(LocationManager.NETWORK_PROVIDER);
			initialLocation.setLatitude(intent.getDoubleExtra(LOCATION_LATITUDE, 0));
			initialLocation.setLongitude(intent.getDoubleExtra(LOCATION_LONGITUDE, 0));
		}

		mapView = new MapView(this, MAPS_API_KEY);
		mapView.setClickable(true);
		setContentView(mapView);
		mapView.getController().setZoom(ZOOM_LEVEL);
		if (initialLocation != null)
			mapView.getController().setCenter(getGeoPointFromLocation(initialLocation));

		// The lowest overlay: a tap that no marker above takes picks the point.
		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint point, MapView map) {
				returnLocation(point);
				return true;
			}
		});
	}

	private void returnLocation(GeoPoint point) {
		Intent result = new Intent();
		result.putExtra(LOCATION_LATITUDE, point.getLatitudeE6() / 1E6);
		result.putExtra(LOCATION_LONGITUDE, point.getLongitudeE6() / 1E6);
		setResult(RESULT_OK, result);
		finish();
	}

	public GeoPoint getGeoPointFromLocation(Location location) {
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
