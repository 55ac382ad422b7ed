// Stand-in for the mapsforge 0.3 API (renders no map tiles), used because mapsforge 0.3 is not
// served by the registry. Only the members the app calls are written.
package org.mapsforge.android.maps;

import android.app.Activity;

/**
 * The activity a MapView lives in. The stand-in MapView needs nothing from it.
 */
public abstract class MapActivity extends Activity {
}
