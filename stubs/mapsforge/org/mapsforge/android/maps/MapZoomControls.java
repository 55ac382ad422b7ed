// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps;

import android.content.Context;
import android.view.View;
import android.widget.ZoomControls;

/**
 * The built-in zoom buttons. They step the zoom level by one, within zoomLevelMin and
 * zoomLevelMax.
 */
public class MapZoomControls {
	final ZoomControls zoomControls;
	private byte zoomLevelMin = 0;
	private byte zoomLevelMax = 22;

	MapZoomControls(Context context, final MapView mapView) {
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView.zoomLevel < zoomLevelMax) {
					mapView.getController().setZoom(mapView.zoomLevel + 1);
				}
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapView.zoomLevel > zoomLevelMin) {
					mapView.getController().setZoom(mapView.zoomLevel - 1);
				}
			}
		});
	}

	public void setZoomLevelMin(byte zoomLevelMin) {
		this.zoomLevelMin = zoomLevelMin;
	}

	public void setZoomLevelMax(byte zoomLevelMax) {
		this.zoomLevelMax = zoomLevelMax;
	}
}
