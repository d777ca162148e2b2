// Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (not served).
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the map shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
