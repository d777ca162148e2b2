// Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (not served).
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView that may take taps. The defaults draw nothing and take no tap.
 */
public abstract class Overlay {

	/**
	 * Draws this overlay on the map's canvas.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A tap on the map at p. Returning true stops the tap from reaching the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
