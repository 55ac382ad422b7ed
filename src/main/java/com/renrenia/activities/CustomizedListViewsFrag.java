/*
 * Shows one of four category lists in a shared fragment container, switched by tab buttons, and
 * opens a map screen once storage permission is granted. A private preferences file carries a
 * map-open flag and a parent marker. onCreate clears the flag, the map tab and the permission
 * result set it, and onResume reads it to decide whether to reopen the map. Each onResume reads a
 * GPS position through getLastLocation and registers a listener, which onPause removes. Positions
 * outside a bounding box read from preferences fall back to stored municipality coordinates.
 */
package com.renrenia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrenia.objects.UtilFunctions;
import com.renrenia.showlocation.ShowLocationActivity;
import com.bririnix.caminha.R;

import java.lang.ref.WeakReference;

public class CustomizedListViewsFrag extends FragmentActivity {

	// category states shown by the list tabs
	public static final int GoFunState = 1;
	public static final int GoEatState = 202;
	public static final int GoSleepState = 203;
	public static final int GoOutState = 204;

	public int childCat = 0;
	/**
	 * Stays 0 when no "key" extra arrives, and 0 matches no case in selectFragment, so no list
	 * fragment is shown.
	 */
	private int state = 0;
	private LocationManager locationManager;
	/**
	 * Holds only a weak reference back to this activity, so the registered listener does not keep
	 * the activity reachable after it is finished.
	 */
	private final MyLocationListener listener = new MyLocationListener(this);
	private Location location;



	public static String TAG_MAPA = "MAPA_LIGADO?";

	/**
	 * Bounding-box edges are kept as the raw preference strings, defaulting to empty, and handed
	 * unchanged to UtilFunctions.isInBbox.
	 */
	private String topLat;
	private String bottomLat;
	private String rightLng;
	private String leftLng;

	public double latitude;
	public double longitude;

	/**
	 * Fallback coordinates used whenever GPS is off, permission is missing, there is no fix, or
	 * the fix lies outside the bounding box.
	 */
	private   double latitude_municipio;
	private double longitude_municipio;

	/**
	 * Passed to requestLocationUpdates as minimum distance in meters and minimum interval in
	 * milliseconds (1000 * 60 * 1 = 60000 ms).
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute


	/**
	 * Lets the anonymous click listeners and dialog lambdas refer to the activity, where a bare
	 * this would mean the listener object.
	 */
	final Activity activity = this;
	/**
	 * Request code that onRequestPermissionsResult matches to tell the storage request apart from
	 * others.
	 */
	final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.homeagenda);
		ImageView im = (ImageView) findViewById(R.id.ivIconApp);
		im.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});






		
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Cleared synchronously with commit so a flag left from an earlier session cannot make
		// onResume jump straight to the map.
		preferences.edit().putBoolean(TAG_MAPA, false).commit();


		topLat = preferences.getString("topLat","");
		bottomLat = preferences.getString("bottomLat","");
		rightLng= preferences.getString("rightLng","");
		leftLng= preferences.getString("leftLng","");

		// A stored value that is not a number would make Double.parseDouble throw during onCreate;
		// absent keys parse as 0.0.
		latitude_municipio= Double.parseDouble(preferences.getString("lat_municipio","0.0"));
		longitude_municipio= Double.parseDouble(preferences.getString("lon_municipio","0.0"));

		
		// The four category tabs get click listeners only when the "key" extra is present; without
		// it the tabs do nothing.
		if (getIntent().hasExtra("key")){
		     state = getIntent().getExtras().getInt("key");
		     childCat = state;

			 // set button listeners e layout
			OnClickListener l1 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					state = GoEatState;
					childCat = GoEatState;
					selectFragment(state);
				}
			}; 
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setOnClickListener(l1);

			OnClickListener l2 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					state = GoFunState;
					childCat = GoFunState;
					selectFragment(state);		
				}
			}; 
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setOnClickListener(l2);

			OnClickListener l3 = new OnClickListener() {
				public void onClick(View v) {
					state = GoSleepState;
					childCat = GoSleepState;
					selectFragment(state);				
				}
			}; 
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setOnClickListener(l3);

			OnClickListener l4 = new OnClickListener() {
				public void onClick(View v) {
					state = GoOutState;
					childCat = GoOutState;
					selectFragment(state);			
				}
			}; 
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setOnClickListener(l4);
		}


		RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.rlListtab_map);
		rl3.setOnClickListener(new OnClickListener() {
			public void onClick(View v){


				// The map opens only when write permission is already held; otherwise permission
				// is requested, with an explanation dialog first when the system says a rationale
				// should be shown, and the map opens later from onRequestPermissionsResult.
				if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED ) {

					if ( ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)  ) {

						new AlertDialog.Builder(activity)
								.setMessage(activity.getResources().getString(R.string.permission_explanation_memory))
								.setPositiveButton("OK", (dialog, which) ->  {
											// Read and write are requested together under the same
											// request code; Cancel only closes the dialog, so the
											// map stays closed.
											ActivityCompat.requestPermissions(activity,
													new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
															Manifest.permission.WRITE_EXTERNAL_STORAGE},
													MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
											dialog.dismiss();
										}
								)
								.setNegativeButton(activity.getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss())
								.create()
								.show();

					}
					else {

						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);

					}


				} else {


					// Must stay in step with the identical launch in onRequestPermissionsResult:
					// the current category goes as "StateValue", and the preferences record this
					// screen as the map's parent with the map flag on.
					Intent intent = new Intent(getApplicationContext(), ShowLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("StateValue", state);
					preferences.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_CUSTOMIZED_LISTS).apply();
					preferences.edit().putBoolean(TAG_MAPA, true).apply();
					intent.putExtras(bundle);
					startActivity(intent);

				}

            }
        });
		
		// The list tab is this screen itself, so it is shown selected and made unclickable.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlListtab_layout);
		rl.setClickable(false);
		rl.setSelected(true);
		
		

		selectFragment(state);

	}
	
	


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {

			case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {

				// Only the first result is checked, which is READ_EXTERNAL_STORAGE because it
				// comes first in the requested array; a denial or an empty result array leaves the
				// user on the list.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


					SharedPreferences preferences = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
					Intent intent = new Intent(getApplicationContext(), ShowLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("StateValue", state);
					preferences.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_CUSTOMIZED_LISTS).apply();
					preferences.edit().putBoolean(TAG_MAPA, true).apply();
					intent.putExtras(bundle);
					startActivity(intent);



				}
				return;
			}


		}
	}
	
	

	private void selectFragment(int position) {
		Fragment fragment = null;

		// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so
		// each tab switch starts from an empty stack before the replace.
		getSupportFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_down, R.anim.slide_up);

		// Each case records the state, replaces the container with that category's fragment, and
		// makes its own tab selected and unclickable while the other three become clickable and
		// unselected. For example, 203 shows FragmentListGoSleep and locks the sleep tab. An
		// unmatched position commits a transaction that only carries the animations, leaving the
		// container and tabs as they were.
		switch (position) {
		case GoEatState:
			state = GoEatState;
			fragment = FragmentListGoEat.newInstance(position);
			ft.replace(R.id.content_frame_Listas, fragment);

			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(false);
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(true);

			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
			break;

		case GoFunState:
			state = GoFunState;
			// The fun category is the only one backed by FragmentVPAgendas rather than a
			// FragmentList class.
			fragment = FragmentVPAgendas.newInstance(position);
			ft.replace(R.id.content_frame_Listas, fragment);

			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(false);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(true);

			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
			break;
		case GoSleepState:
			state = GoSleepState;
			fragment = FragmentListGoSleep.newInstance(position);
			ft.replace(R.id.content_frame_Listas, fragment);

			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(false);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(true);

			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
			break;
		case GoOutState:
			state = GoOutState;
			fragment = FragmentListGoOut.newInstance(position);
			ft.replace(R.id.content_frame_Listas, fragment);

			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);

			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(false);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(true);
			break;
		}
		ft.commit();
	}

	public void setCabecalho(String cab) {
		((TextView) findViewById(R.id.tvCabecalho)).setText(cab);
	}


	/**
	 * Sets latitude and longitude. Example: with GPS on, permission held and a last fix inside the
	 * box, the fix is used; a fix outside the box, no fix, GPS off or no permission all give the
	 * municipality coordinates.
	 */
	@SuppressLint("MissingPermission")
	private void getLastLocation() {

		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d("tag", "Boolean GPS = " + String.valueOf(isGPSEnabled));


        if(isGPSEnabled) {

            // Returns before requesting updates when neither location permission is granted. In
            // that case the municipality coordinates are used.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                latitude = latitude_municipio;
                longitude = longitude_municipio;
                return;
            }

            // The listener is registered before the last-known fix is read, so later fixes inside
            // the box can overwrite whichever coordinates are chosen below.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
            Log.d("tag", "GPS Ligado");
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null) {
                Log.d("tag", "Location != null");

                // A fix is accepted only when UtilFunctions.isInBbox reports it inside the edges
                // loaded in onCreate.
                if (UtilFunctions.isInBbox(location.getLatitude(), location.getLongitude(), topLat, bottomLat, rightLng, leftLng)) {
                    Log.d("tag", "Location dentro da bbox");

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }

                else {
                    Log.d("tag", "Location fora da bbox");

                    latitude = latitude_municipio;
                    longitude = longitude_municipio;
                }

            }
            else {
                Log.d("tag", "Location == null");

                // The listener is registered again here, so a first fix that arrives later can
                // still replace the fallback coordinates.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);

                latitude = latitude_municipio;
                longitude = longitude_municipio;
            }
        }
        else {
            Log.d("tag", "GPS Desligado");

            latitude = latitude_municipio;
            longitude = longitude_municipio;
        }

	}



	/**
	 * Runs on every return to the screen: if the map was open and its recorded parent is the
	 * description screen, the map is restarted with CLEAR_TOP and marked as belonging to this
	 * list; otherwise the flag is cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences preferences = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

		boolean mapaLigado = preferences.getBoolean(TAG_MAPA, false);
		String parent = preferences.getString(ShowLocationActivity.PARENT_ACTIVITY, "");

		if((mapaLigado) && (parent.compareTo(ShowLocationActivity.PARENT_DESCRICAO) == 0) ){

			Intent intent = new Intent(getApplicationContext(), ShowLocationActivity.class);

			preferences.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_CUSTOMIZED_LISTS).commit();
			preferences.edit().putBoolean(TAG_MAPA, true).commit();

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}
		else
			preferences.edit().putBoolean(TAG_MAPA, false).commit();


		// Called on each resume because onPause removes the listener that this call registers
		// again.
		getLastLocation();
	}




	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in getLastLocation, so updates are received only while the
		// activity is in the foreground.
		locationManager.removeUpdates(listener);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Each button and tab view is passed to UtilFunctions.unbindDrawables when the activity is
		// destroyed.
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOEAT));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOFUN));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOOUT));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOSLEEP));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOEAT));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOFUN));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOSLEEP));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOOUT));
		UtilFunctions.unbindDrawables(findViewById(R.id.rlListtab_map));
		UtilFunctions.unbindDrawables(findViewById(R.id.rlListtab_layout));

	}




	/**
	 * Declared static so the listener carries no implicit reference to the outer activity, only
	 * the weak one below.
	 */
	private  static class MyLocationListener implements LocationListener {
		private final WeakReference<CustomizedListViewsFrag> mActivity;

		public MyLocationListener(CustomizedListViewsFrag activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void onLocationChanged(Location loc) {


			// Updates are dropped once the activity has been collected, and fixes outside the
			// bounding box are ignored, leaving the earlier coordinates in place.
			if(mActivity.get() != null){
				if (UtilFunctions.isInBbox(loc.getLatitude(), loc.getLongitude(), mActivity.get().topLat, mActivity.get().bottomLat, mActivity.get().rightLng, mActivity.get().leftLng)) {

					mActivity.get().location = loc;
					mActivity.get().latitude = loc.getLatitude();
					mActivity.get().longitude = loc.getLongitude();

				}
			}

		}

		/**
		 * Left empty: losing or regaining the provider does not change the stored coordinates.
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
	
}
