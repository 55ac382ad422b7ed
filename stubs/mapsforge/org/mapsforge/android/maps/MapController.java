// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

/**
 * Moves and zooms its MapView, which is redrawn after each change.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint geoPoint) {
		mapView.center = geoPoint;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		mapView.invalidate();
	}
}
