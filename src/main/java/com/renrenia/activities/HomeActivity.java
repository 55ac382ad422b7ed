/*
 * Home screen whose four buttons each open CustomizedListViewsFrag with their section's state
 * constant under "key".
 */
package com.renrenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.bririnix.caminha.R;

/**
 * Home screen with the four sections. Each opens CustomizedListViewsFrag with the "key" value
 * that CustomizedListViewsFrag and ShowLocationActivity use for it.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		setSectionButton(R.id.llbtnGOEAT, CustomizedListViewsFrag.GoEatState);
		setSectionButton(R.id.llbtnGOFUN, CustomizedListViewsFrag.GoFunState);
		setSectionButton(R.id.llbtnGOSLEEP, CustomizedListViewsFrag.GoSleepState);
		setSectionButton(R.id.llbtnGOOUT, CustomizedListViewsFrag.GoOutState);
	}

	/**
	 * One listener per button; key is captured, so each tap starts a new CustomizedListViewsFrag
	 * for that section.
	 */
	private void setSectionButton(int viewId, final int key) {
		findViewById(viewId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CustomizedListViewsFrag.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("key", key);
				i.putExtras(mBundle);
				startActivity(i);
			}
		});
	}
}
