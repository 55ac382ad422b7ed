package com.renrenia.activities;

import android.content.Context;

/**
 * Held by the list adapters; the rows load their images through Glide, so nothing is loaded
 * through this class.
 */
public class ImageLoader {

	/**
	 * The size argument is ignored and no state is kept.
	 */
	public ImageLoader(Context context, int size) {
	}
}
