/*
 * Static helpers for Android screens: detaching drawables from a discarded view tree, sizing an
 * image view to a share of the display height, testing a GPS fix against a bounding box given as
 * strings, ordering directory entries by distance, and logging memory figures. The methods keep no
 * state of their own and read only their arguments and system services.
 */
package com.renrenia.objects;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.util.Comparator;

public class UtilFunctions {

	public static final boolean DEBUG = true;
	public static final String TAG_STRING = "string";
	public static final String TAG_NAME = "name";
	public static final String TAG_SLUG = "slug";
	public static final String TAG_PARENT = "parent";

	/**
	 * Clears drawable callbacks depth-first and then detaches the children, so a view tree dropped
	 * from the screen keeps no references back to its drawables. An adapter view keeps its
	 * children, since it refuses removeAllViews.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	// setImageHeight em lineal layout
	public static LinearLayout.LayoutParams setImageHeight(ImageView img,
			WindowManager windowManager) {
		LinearLayout.LayoutParams params;
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Multiplying before dividing keeps the integer percentage from truncating to zero, for
		// example 1920 * 36 / 100 = 691 pixels.
		int height = (dm.heightPixels * 36 / 100);
		// now set the height to your imageview
		params = (LinearLayout.LayoutParams) img.getLayoutParams();
		params.width = LinearLayout.LayoutParams.FILL_PARENT;
		params.height = height;

		return params;
	}

	// resizeImageView para relativelayout
	public static void resizeImageView(ImageView iView,
			WindowManager windowManager) {
		RelativeLayout.LayoutParams params;
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		// This gives 35 percent of the display height in whole pixels, for example 1280 * 35 / 100
		// = 448.
		int height = (dm.heightPixels * 35 / 100);
		// now set the height to your imageview
		params = (RelativeLayout.LayoutParams) iView.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.FILL_PARENT;
		params.height = height;
		iView.setLayoutParams(params);
	}

	/**
	 * Every comparison is strict, so a point lying exactly on an edge counts as outside. There is
	 * no wrap across the antimeridian, so east must be greater than west. A malformed bound throws
	 * NumberFormatException, and the && chain stops parsing at the first failed test.
	 */
	public static boolean isInBbox(double latitude, double longitude,
			String n_lat, String s_lat, String e_lng, String w_lng) {
		// Método para comprobar se o GPS está dentro do bbox actual
		boolean flag = false;
		if (Double.parseDouble(n_lat) > latitude
				&& latitude > Double.parseDouble(s_lat)
				&& Double.parseDouble(e_lng) > longitude
				&& longitude > Double.parseDouble(w_lng)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Sorts in ascending order of distancia. Double.compareTo places NaN after every number.
	 */
	public static class CompararDistanciaDirs implements
			Comparator<Directorio> {

		@Override
		public int compare(Directorio lhs, Directorio rhs) {
			return Double.valueOf(lhs.distancia).compareTo(
					Double.valueOf(rhs.distancia));
		}
	}

	public static void logHeap(Context context) {
		// Native heap byte counts are divided by 1048576 (2^20) to give megabytes with fractions.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
				/ (new Double(1048576));
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		int getMemoryClass = activityManager.getMemoryClass();

		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocated)
				+ "MB of " + df.format(available) + "MB (" + df.format(free)
				+ "MB free)");
		// The runtime values are divided as longs before they are boxed, so they are whole
		// megabytes and always print with .00, for example 5767168 / 1048576 = 5 gives "5.00".
		Log.d("tag", "debug.memory: allocated: "
				+ df.format(new Double(Runtime.getRuntime().totalMemory()
						/ 1048576))
				+ "MB of "
				+ df.format(new Double(Runtime.getRuntime().maxMemory()
						/ 1048576))
				+ "MB ("
				+ df.format(new Double(Runtime.getRuntime().freeMemory()
						/ 1048576)) + "MB free)");
		Log.d("tag", "debug getMemoryClass = " + getMemoryClass);
	}
}
