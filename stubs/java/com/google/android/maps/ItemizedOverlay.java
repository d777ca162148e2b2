// Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (not served).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Draws one marker per item at the item's point. The subclass supplies the items through size()
 * and createItem(int) and calls populate() whenever they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * The marker is drawn with its bounds placed at each item's point, so pass it through
	 * boundCenterBottom to have its bottom centre on the point.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again from createItem(0) to createItem(size() - 1).
	 */
	protected final void populate() {
		ArrayList<Item> newItems = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			newItems.add(createItem(i));
		items = newItems;
	}

	/**
	 * Sets the bounds of the drawable so that its bottom centre is at (0, 0).
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	/**
	 * The item at index was tapped. By default the tap is not taken.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Passes the tap to onTap(int) of the topmost item whose marker covers the tapped pixel.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tapped = projection.toPixels(p, null);
		Point itemPoint = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), itemPoint);
			Rect bounds = new Rect(defaultMarker.getBounds());
			bounds.offset(itemPoint.x, itemPoint.y);
			if (bounds.contains(tapped.x, tapped.y))
				return onTap(i);
		}
		return false;
	}

	/**
	 * Draws the marker at each item's point; markers cast no shadow here.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point point = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
