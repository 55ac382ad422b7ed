// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.GeoPoint;

/**
 * A marker of an ItemizedOverlay. A null marker means the overlay's default marker.
 */
public class OverlayItem {
	protected GeoPoint point;
	protected String title;
	protected String snippet;
	protected Drawable marker;

	public OverlayItem() {
	}

	public OverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
		this.marker = marker;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
