// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

/**
 * A layer drawn by a MapView over its background. It remembers the MapView that last drew it, so
 * it can ask that view to redraw.
 */
public abstract class Overlay {
	private MapView mapView;

	/**
	 * Called by the MapView on each draw.
	 */
	public final void draw(Canvas canvas, MapView mapView) {
		this.mapView = mapView;
		drawOverlay(canvas, mapView);
	}

	protected abstract void drawOverlay(Canvas canvas, MapView mapView);

	/**
	 * Called by the MapView for a tap at geoPoint; true when this overlay handled it.
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}

	protected void requestRedraw() {
		if (mapView != null) {
			mapView.invalidate();
		}
	}
}
