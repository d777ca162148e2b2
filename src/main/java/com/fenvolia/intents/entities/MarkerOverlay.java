/*
 * Holds map marker items in a list and serves them to ItemizedOverlay by index and count.
 */
package com.fenvolia.intents.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers drawn with one drawable, anchored at its bottom centre.
 */
public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on each
		// item's point.
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate makes the overlay read size and createItem again; without it the added item is
		// not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
}
