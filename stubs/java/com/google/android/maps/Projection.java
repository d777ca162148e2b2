// Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on (not served).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between pixels on a MapView and points on the map.
 */
public interface Projection {

	GeoPoint fromPixels(int x, int y);

	/**
	 * Fills out (a new Point when out is null) with the pixel of in and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}
