package com.renrenia.activities;

import android.graphics.drawable.Drawable;

/**
 * One action of a QuickActionPopup: the id handed back to the listener, its title and icon.
 */
public class QuickActionItem {

	/**
	 * actionId goes to the listener unchanged and need not match the item's position.
	 */
	int actionId;
	String title;
	Drawable icon;

	public QuickActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
