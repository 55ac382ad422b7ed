/*
 * Shows directory entries as rows with a thumbnail, a title and a distance in kilometres. Each row
 * is tagged with its Directorio, so a listener can read the entry back from the view.
 */
package com.renrenia.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrenia.objects.Directorio;
import com.bririnix.caminha.R;

import java.util.ArrayList;

public class ListAdapterDirectorios extends BaseAdapter {

	private Context activity;

	/**
	 * Public, so other code can read or swap the list; getCount and getView read the field on
	 * every call.
	 */
	public ArrayList<Directorio> arrayDirectorio;

	private static LayoutInflater inflater = null;

	// Imageloader
	private ImageLoader imageLoader = null;

	public ListAdapterDirectorios(Context main,
								  ArrayList<Directorio> arrayDir) {
		activity = main;

		arrayDirectorio = arrayDir;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity,4);
	}

	@Override
	public int getCount() {
		return arrayDirectorio.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is, and every field below is rewritten on each bind; the
		// distance uses %.2f, so 3.456 shows as "3.46 Km" with the default locale's decimal mark.
		if (view == null)
			view = inflater.inflate(R.layout.list_row_directorios, null);

		// Reset background
		view.setBackgroundResource(R.drawable.transp_selector);

		((TextView) view.findViewById(R.id.tvDistanceDir)).setText(String
				.format("%.2f", arrayDirectorio.get(position).distancia)
				+ " Km");
		((TextView) view.findViewById(R.id.tvDirName))
				.setText(arrayDirectorio.get(position).title);

		view.setTag(arrayDirectorio.get(position));

		// The placeholder shows until the thumbnail arrives, and DiskCacheStrategy.SOURCE keeps
		// the original download in the disk cache.
		Glide.with(this.activity)
				.load(arrayDirectorio.get(position).thumb)
				.asBitmap()
				.placeholder(R.drawable.loading_image)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(((ImageView) view.findViewById(R.id.listImgDir)));

		return view;
	}
}
