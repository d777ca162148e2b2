// Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (not served).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view of the map: it keeps a centre and a zoom level, draws its overlays on a blank
 * background and passes taps to them. No tiles are loaded. The projection is linear: at zoom z
 * both axes have 256 * 2^z pixels per 360 degrees, around the centre of the view.
 */
public class MapView extends View {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX;
	private float downY;

	private final Projection projection = new Projection() {

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double microdegreesPerPixel = 1E6 / pixelsPerDegree();
			int latitudeE6 = center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2.0) * microdegreesPerPixel);
			int longitudeE6 = center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2.0) * microdegreesPerPixel);
			return new GeoPoint(latitudeE6, longitudeE6);
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double pixelsPerMicrodegree = pixelsPerDegree() / 1E6;
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicrodegree);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicrodegree);
			return out;
		}
	};

	/**
	 * The API key is not needed here and is ignored.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	/**
	 * For layouts; attributes such as android:apiKey are ignored.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, zoomLevel) / 360.0;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoomLevel(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return zoomLevel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xe4, 0xd8));
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	/**
	 * A touch that ends where it began (within the touch slop) is a tap: it goes to the overlays
	 * from the top one down until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this))
						break;
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
