// Stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on (not served).
package com.google.android.maps;

/**
 * One marked point of an ItemizedOverlay, with a title.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
