// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An ItemizedOverlay over its own list of items. (The library's addItem is not written, as the
 * app keeps its own list and overrides createItem and size.)
 */
public class ArrayItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void clear() {
		overlayItems.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		return overlayItems.get(index);
	}

	@Override
	public int size() {
		return overlayItems.size();
	}
}
