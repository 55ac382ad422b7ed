/*
 * Builds a popup whose content is a LinearLayout track filled by addActionItem and shown below an
 * anchor by show. Each added item is inflated into the track in call order and keeps its position;
 * a tap reports position and action id to whatever listener is set at that moment, then dismisses
 * the window.
 */
package com.renrenia.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririnix.caminha.R;

/**
 * A popup under its anchor with a row (orientation 0, LinearLayout.HORIZONTAL) or a column (1) of
 * actions, each an icon over its title. Tapping one tells the listener its position and action id
 * and closes the popup.
 */
public class QuickActionPopup {

	private PopupWindow mWindow;
	private LinearLayout mTrack;
	private LayoutInflater inflater;
	/**
	 * Next position to hand out; positions start at 0 in the order items are added.
	 */
	private int count = 0;
	private OnActionItemClickListener mItemClickListener;

	public QuickActionPopup(Context context, int orientation) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTrack = (LinearLayout) inflater.inflate(R.layout.quickaction_popup, null);
		mTrack.setOrientation(orientation);
		// The last argument makes the window focusable, so it takes input while showing.
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final QuickActionItem item) {
		// pos is fixed per item here: a first, second and third call give items that report 0, 1
		// and 2.
		final int pos = count++;
		View view = inflater.inflate(R.layout.quickaction_item, mTrack, false);
		((ImageView) view.findViewById(R.id.quickaction_icon)).setImageDrawable(item.icon);
		((TextView) view.findViewById(R.id.quickaction_title)).setText(item.title);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set the tap only dismisses the popup.
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickActionPopup.this, pos, item.actionId);
				mWindow.dismiss();
			}
		});
		mTrack.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickActionPopup source, int pos, int actionId);
	}
}
