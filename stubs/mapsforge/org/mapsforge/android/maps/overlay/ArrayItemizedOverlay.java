// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

/**
 * An ItemizedOverlay the app subclasses, keeping its own list of items (createItem and size).
 * The library's own item list and addItem are not written.
 */
public abstract class ArrayItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void clear() {
		// This stub removes no items, unlike mapsforge, where clear empties the overlay's item
		// list.
		populate();
	}
}
