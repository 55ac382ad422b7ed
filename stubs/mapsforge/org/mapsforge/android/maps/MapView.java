// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

/**
 * Draws a plain background and then its overlays, bottom to top, by an equirectangular
 * projection: the centre is in the middle of the view and a degree is 256 * 2^zoom / 360 pixels.
 * A tap (up near its down) is turned back into a GeoPoint and offered to the overlays from top to
 * bottom until one takes it.
 */
public class MapView extends ViewGroup {
	private static final int BACKGROUND_COLOR = 0xFFF2EFE9;

	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 0;
	private File mapFile;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController mapController = new MapController(this);
	private final MapZoomControls mapZoomControls;
	private final int touchSlop;
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mapZoomControls = new MapZoomControls(context, this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Only records the file; no map is read from it.
	 */
	public void setMapFile(File mapFile) {
		this.mapFile = mapFile;
		invalidate();
	}

	public MapController getController() {
		return mapController;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapZoomControls getMapZoomControls() {
		return mapZoomControls;
	}

	public void setBuiltInZoomControls(boolean showZoomControls) {
		removeView(mapZoomControls.zoomControls);
		if (showZoomControls) {
			addView(mapZoomControls.zoomControls);
		}
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, zoomLevel) / 360;
	}

	/**
	 * The view pixel of a point; used by the overlays.
	 */
	public Point toPixels(GeoPoint geoPoint, Point out) {
		if (out == null) {
			out = new Point();
		}
		double ppd = pixelsPerDegree();
		// Latitude maps linearly in this stub, unlike mapsforge, whose Mercator projection
		// stretches it away from the equator.
		out.x = (int) Math.round(getWidth() / 2.0 + (geoPoint.getLongitude() - center.getLongitude()) * ppd);
		out.y = (int) Math.round(getHeight() / 2.0 - (geoPoint.getLatitude() - center.getLatitude()) * ppd);
		return out;
	}

	/**
	 * The point at a view pixel, the inverse of toPixels.
	 */
	public GeoPoint fromPixels(float x, float y) {
		double ppd = pixelsPerDegree();
		return new GeoPoint(center.getLatitude() - (y - getHeight() / 2.0) / ppd,
				center.getLongitude() + (x - getWidth() / 2.0) / ppd);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		// Only taps are handled in this stub; a drag does not pan the map as it does in mapsforge.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				GeoPoint geoPoint = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(geoPoint, this)) {
						break;
					}
				}
				invalidate();
			}
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Children (the zoom controls) sit in the bottom right corner.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(right - left - child.getMeasuredWidth(), bottom - top - child.getMeasuredHeight(), right - left, bottom - top);
		}
	}
}
