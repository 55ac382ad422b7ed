/*
 * Shows a swipeable pager of agenda entries and the actions for the entry on screen. The entries
 * are loaded from DBAdapter as favourites, all entries, or one category, chosen by the intent's
 * "childCat" extra, and the start page is picked by the "state" extra. The field position tracks
 * the visible page, and the route, share, calendar and favourite actions all work on
 * arrayAgendas.get(position). The current agenda id is written to shared preferences when the
 * screen opens and on each page change, so the location screen can read it. The map and calendar
 * buttons check runtime permissions first, and onRequestPermissionsResult finishes the action once
 * the user grants.
 */
package com.renrenia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;
import com.renrenia.showlocation.ShowLocationActivity;
import com.bririnix.caminha.R;

import java.util.ArrayList;

public class AgendaFragmentActivity extends FragmentActivity {

	/**
	 * Mirrors the favourite checkbox for the agenda on the current page; actFavButton reloads it
	 * from the database on every page shown, and the favourite click handler flips it.
	 */
	private boolean is_in_fav = false;
	private ArrayList<Agenda> arrayAgendas;
	/**
	 * Index into arrayAgendas of the visible page, set in onCreate and by onPageSelected.
	 */
	private int position;

	final Activity context = this;
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 101;
	final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 103;
	View clickedView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.viewpagerdescricao);

		((ImageView) findViewById(R.id.ivIconApp)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				 Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
				 // If HomeActivity is already in the task, the activities above it are closed
				 // instead of a second home screen being stacked.
				 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 startActivity(intent);
			}
		});

		// Same preferences file ShowLocationActivity's keys are written to, both here and in
		// onRequestPermissionsResult.
		final SharedPreferences prefs = getSharedPreferences("preferences",MODE_PRIVATE);

		((RelativeLayout) findViewById(R.id.rlListtab_map)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				clickedView = v;
				// Without storage permission the map does not open here: a rationale dialog or a
				// direct request runs, and the grant opens the map from
				// onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						new AlertDialog.Builder(context)
								.setMessage(context.getResources().getString(R.string.permission_explanation_memory))
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										ActivityCompat.requestPermissions(context,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
										dialog.dismiss();
									}
								})
								.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create().show();
					} else {
						ActivityCompat.requestPermissions(context,new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE },MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
					}
				} else {
					Intent intentShowMap = new Intent(getApplicationContext(),ShowLocationActivity.class);
					 // Tells ShowLocationActivity which screen opened it; commit writes
					 // synchronously, so the value is stored before the activity starts.
					 prefs.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_DESCRICAO).commit();
					 // Brings an existing map instance to the front instead of creating another.
					 intentShowMap.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					 startActivity(intentShowMap);
				 }
			}
		});

		((RelativeLayout) findViewById(R.id.rlListtab_layout)).setClickable(false);
		((RelativeLayout) findViewById(R.id.rlListtab_layout)).setSelected(true);

		// Without both extras nothing is loaded, the pager gets no adapter and the share, calendar
		// and route buttons are not wired.
		ViewPager pager = (ViewPager) findViewById(R.id.pagerDescricao);
		if (getIntent().hasExtra("state") && getIntent().hasExtra("childCat")) {

			Bundle extras = getIntent().getExtras();
			// An agenda id, not a page index; it is used below to find the start page.
			int panelId = extras.getInt("state");

			final String childCat = extras.getString("childCat");


			((LinearLayout) findViewById(R.id.include4)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnShareButton(v);
				}
			});

			((LinearLayout) findViewById(R.id.include2)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnAddEventToCalendar();
				}
			});

			((LinearLayout) findViewById(R.id.include1)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnRouteButton();
				}
			});

			final DBAdapter db = new DBAdapter(getApplicationContext());

			// compareTo equal to 0 means exact string match against the localized resource names.
			if (childCat.compareTo(getString(R.string.FAVORITOS))==0) {
				arrayAgendas = db.getFavObjAgenda();
			} else if (childCat.compareTo(getString(R.string.All))==0) {
				arrayAgendas = db.getLocalAgenda();
			} else {
				arrayAgendas = db.getAgendaPorAgendaCategoria(childCat);
			}

			// Nothing left to show, e.g. the last favourite was removed before the screen was
			// rebuilt: the screen closes.
			if (arrayAgendas.isEmpty()) {
				finish();
				return;
			}

			FragmentManager fm = getSupportFragmentManager();

			pager.setAdapter(new ViewPagerAdapterAgenda(fm, arrayAgendas,getApplicationContext(), panelId));

			// Example: ids [4, 9, 12] with panelId 9 give position 1; no match keeps 0; if an id
			// repeats, the last match wins.
			position = 0;
			for (int i = 0; i < arrayAgendas.size(); i++) {
				if (arrayAgendas.get(i).id == panelId)
					position = i;
			}
			pager.setCurrentItem(position, true);

			// Keeps one page on each side of the current one alive.
			pager.setOffscreenPageLimit(1);

			// The list holds at least one agenda here, so position 0 exists even when nothing
			// matched.
			actFavButton(arrayAgendas.get(position));

			// Stores the shown agenda's id under TAG_INT_DIR_DESC for the location screen.
			prefs.edit().putInt(ShowLocationActivity.TAG_INT_DIR_DESC, arrayAgendas.get(position).id).commit();

			pager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int npos) {
					// Updated first so every later button press acts on the newly selected page.
					position = npos;
					actFavButton(arrayAgendas.get(npos));
					prefs.edit().putInt(ShowLocationActivity.TAG_INT_DIR_DESC, arrayAgendas.get(npos).id).commit();
				}
				@Override
				public void onPageScrolled(int pos, float arg1, int arg2) {}
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		}
	}

	/**
	 * Opens navigation for the agenda on the visible page.
	 */
	public void clickOnRouteButton() {
		arrayAgendas.get(position).openNavigator(getApplicationContext());
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {

		switch (requestCode) {

			case MY_PERMISSIONS_REQUEST_WRITE_CALENDAR:
				// grantResults[0] is the first requested permission, READ_CALENDAR here and
				// READ_EXTERNAL_STORAGE below, so only that result decides whether the action
				// continues.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					arrayAgendas.get(position).addEventToCalendar(getApplicationContext());
				}
				break;

			case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SharedPreferences prefs = getSharedPreferences("preferences",MODE_PRIVATE);
					Intent intentShowMap = new Intent(getApplicationContext(),ShowLocationActivity.class);
					// apply writes asynchronously, while the button path uses commit.
					prefs.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_DESCRICAO).apply();
					intentShowMap.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intentShowMap);
				}
				break;
		}
	}

	/**
	 * Only READ_CALENDAR is checked, but both calendar permissions are requested; once granted,
	 * the event is added directly for the current page.
	 */
	public void clickOnAddEventToCalendar() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CALENDAR)) {
				new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.permission_explanation_calendar))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							// The outer activity is named explicitly because this inside the
							// anonymous listener is the listener.
							ActivityCompat.requestPermissions(AgendaFragmentActivity.this,new String[] { Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR },MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
							dialog.dismiss();
						}
					})
					.setNegativeButton(getResources().getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					}).create().show();
			} else {
				ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR },MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
			}
		} else {
			arrayAgendas.get(position).addEventToCalendar(getApplicationContext());
		}
	}

	/**
	 * Syncs the checkbox and is_in_fav from the database, then replaces the include3 click
	 * listener so it captures obj. Because this runs on every page selection, the favourite toggle
	 * always targets the agenda being displayed.
	 */
	public void actFavButton(final Agenda obj) {

		final DBAdapter db = new DBAdapter(getApplicationContext());

		if (db.agenda_favorito(obj.id)) {
			((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(true);
			is_in_fav = true;
		} else {
			((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(false);
			is_in_fav = false;
		}
		((LinearLayout) findViewById(R.id.include3)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
					// Each tap updates the checkbox, the database and is_in_fav together, so the
					// next tap takes the opposite branch.
					if (!is_in_fav) {
						((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(true);
						db.insertFavorito(obj.id, "");
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.EventoAddFavoritos),Toast.LENGTH_SHORT).show();

						is_in_fav = true;
					} else {
						((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(false);

						db.deleteFavoritoPorObjecto(obj.id);
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.EventoDelFavoritos),Toast.LENGTH_SHORT).show();

						is_in_fav = false;
					}
			}
		});
	}

	/**
	 * Sharing uses the activity as context for the agenda on the visible page.
	 */
	public void clickOnShareButton(View v) {
		arrayAgendas.get(position).Share(this);
	}
}
