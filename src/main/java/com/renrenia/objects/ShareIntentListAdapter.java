/*
 * Adapts an array of ResolveInfo entries to list rows: getView reuses or inflates a
 * listrow_dircats row, fills its text view with the app's label and icon through the
 * PackageManager and tags the row with the ResolveInfo.
 */
package com.renrenia.objects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnix.caminha.R;

/**
 * Share targets for ShareHelper: one row per ResolveInfo with the app's icon and label. Each row
 * is tagged with its ResolveInfo, which the click listener reads back.
 */
public class ShareIntentListAdapter extends BaseAdapter {

	private Context mContext;
	private Object[] items;

	private LayoutInflater inflater = null;

	public ShareIntentListAdapter(Context context, Object[] _items) {
		mContext = context;
		items = _items;

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused; only its text, icon and tag are replaced.
		if (view == null)
			view = inflater.inflate(R.layout.listrow_dircats, null);

		// Every item must be a ResolveInfo, or this cast throws ClassCastException.
		ResolveInfo info = (ResolveInfo) items[position];
		PackageManager pm = mContext.getPackageManager();

		TextView tvName = (TextView) view.findViewById(R.id.tvdirectorioCategoria);
		tvName.setText(info.loadLabel(pm));
		// The icon sits left of the label at its intrinsic size.
		tvName.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(pm), null, null, null);

		view.setTag(info);

		return view;
	}
}
