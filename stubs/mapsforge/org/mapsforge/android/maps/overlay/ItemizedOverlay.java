// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

/**
 * Draws the items given by size() and createItem(int), in index order, each marker with its
 * bounds placed at the item's pixel (a marker without bounds takes its intrinsic size, its top
 * left corner at the pixel). A tap goes to onTap(int) for the topmost item whose marker contains
 * it. populate() asks for a redraw after the items have changed.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final Point point = new Point();
	private final Rect rect = new Rect();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the drawable's bottom centre is at the item's point.
	 */
	public static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected final void populate() {
		requestRedraw();
	}

	/**
	 * Called for a tapped item; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	// The marker of item index, with its bounds at the item's pixel in rect.
	private Drawable markerAt(int index, MapView mapView) {
		Item item = createItem(index);
		Drawable marker = item.marker != null ? item.marker : defaultMarker;
		mapView.toPixels(item.getPoint(), point);
		rect.set(marker.getBounds());
		if (rect.isEmpty()) {
			rect.set(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		}
		rect.offset(point.x, point.y);
		return marker;
	}

	@Override
	protected void drawOverlay(Canvas canvas, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			Drawable marker = markerAt(i, mapView);
			Rect bounds = marker.copyBounds();
			marker.setBounds(rect);
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Point tap = mapView.toPixels(geoPoint, null);
		for (int i = size() - 1; i >= 0; i--) {
			markerAt(i, mapView);
			if (rect.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
