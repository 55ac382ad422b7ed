/*
 * Displays a mapsforge map of one municipality, copied once from the app assets into the cache
 * directory, with clustered markers for directory entries or agenda events read through DBAdapter,
 * plus a marker for the device's GPS position. On every onResume the section, category slug,
 * parent and display name are reloaded from the "preferences" SharedPreferences. refreshMap then
 * rebuilds the markers, the highlighted marker is restored or created, and the position marker is
 * placed; onPause clears the markers and stops GPS updates. MyArrayItemizedOverlay keeps every
 * marker in one list, mapOverlays, which also holds the highlight and the position marker, told
 * apart by title and snippet. Tapping a marker fills the ViewPager with that marker's items, and
 * the centre button toggles whether the map follows the fixes reported to MyLocationListener.
 */
package com.renrenia.showlocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.renrenia.activities.CustomizedListViewsFrag;
import com.renrenia.activities.HomeActivity;
import com.renrenia.activities.MapViewPagerAdapter;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;
import com.renrenia.objects.Directorio;
import com.renrenia.objects.UtilFunctions;
import com.bririnix.caminha.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class ShowLocationActivity extends MapActivity  {


	private MapView mapView;
	/**
	 * Marker image for any cluster that holds more than one item. One Drawable instance is shared
	 * by all such clusters, and its callback is cleared in onCreate.
	 */
	private Drawable multipleDrawable;
	/**
	 * Holds every marker drawn on the map. It is added to the map's overlays once, in onCreate,
	 * and is emptied and refilled on each pause and resume.
	 */
	private MyArrayItemizedOverlay itemizedOverlay;
	/**
	 * Its selected state mirrors snapMyLocation. Each code path that changes one of them also
	 * changes the other.
	 */
	private RelativeLayout btn_center_location;
	/**
	 * Bounding-box edges, kept as the raw strings read from preferences and passed unparsed to
	 * UtilFunctions.isInBbox. They decide whether a fix counts as inside the map, both for drawing
	 * the position marker and for choosing the distance origin.
	 */
	private String topLat;
	private String leftLng;
	private String rightLng;
	private String bottomLat;

	/**
	 * Title and snippet that identify the device-position marker inside mapOverlays. The overlay
	 * finds, tests and removes that marker by matching both strings.
	 */
	private static final String myloc_name		= "myloc_name";
	private static final String myloc_snippet	= "myloc_snippet";

	private LocationManager locationManager;

	/**
	 * Preference key holding the id of the item to highlight when the map is opened from a
	 * description screen.
	 */
	public static String TAG_INT_DIR_DESC = "directoriodescricao";

	/**
	 * Largest distanceBetween value at which an item joins an existing marker instead of getting
	 * its own. For example, an item 0.010 from a marker joins it, while an item 0.02 from every
	 * marker starts a new one.
	 */
	public static float MAX_DISTANCE_TO_JOIN = 0.013f;

	//textos identificadores
	private String string;
	/**
	 * These fields are reloaded from preferences in each onResume. initGoMenuBar, setCabecalho,
	 * setCabecalhoPorParent and onTap read them afterwards, so they only hold values once onResume
	 * has run.
	 */
	private String parent;
	private String name;
	private String slug;

	/**
	 * Preference key whose value, PARENT_DESCRICAO or PARENT_CUSTOMIZED_LISTS, tells onStart and
	 * onResume which screen opened the map. With any other value the markers are still rebuilt,
	 * but the header, the menu bar and the highlight are not set up.
	 */
	public static String PARENT_ACTIVITY = "parent_activity";

	public static String PARENT_DESCRICAO = "fromDescricao";
	public static String PARENT_CUSTOMIZED_LISTS = "fromListDirs";

	/**
	 * True while the map follows the device: putMyLocation recentres on each new fix. It is set by
	 * the centre button and by onResume. It is cleared by a second press of the button, by onStart
	 * when opened from a description, and by a fix outside the box.
	 */
	private boolean snapMyLocation = false;

	/**
	 * Pager listing the items of the tapped or selected marker. It stays hidden until a marker is
	 * tapped or a description item is selected.
	 */
	private ViewPager mPager;

	/**
	 * Municipality centre read from preferences. It is the fallback origin for pager distances,
	 * and it doubles as a sentinel: while location still equals it, no GPS fix is assumed.
	 */
	private double latitude_municipio;
	private double longitude_municipio;
	/**
	 * Current best position. It starts at the municipality centre and is replaced by GPS fixes,
	 * including fixes outside the box, and it is the origin passed to MapViewPagerAdapter.
	 */
	private Location location;
	/**
	 * Created once with this activity. It is registered for GPS updates in onResume and removed in
	 * onPause, so it receives fixes only while the activity is in the foreground.
	 */
	private final MyLocationListener listener = new MyLocationListener(this);

	/**
	 * Builds the screen. It loads the bounds and starting position from preferences, prepares the
	 * map file and centre, attaches the marker overlay and wires the logo, list-tab and centre
	 * buttons. No markers are added here; onResume adds them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView; Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_with_gomenubar);

		ImageView ivIconApp = (ImageView) findViewById(R.id.ivIconApp);
		ivIconApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
				// CLEAR_TOP returns to an existing HomeActivity and closes the activities above
				// it, instead of stacking a new home screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		//Carrega valores de acordo com municipio:
		SharedPreferences shared_preferences;
		shared_preferences = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
		topLat = shared_preferences.getString("topLat", "");
		bottomLat = shared_preferences.getString("bottomLat", "");
		rightLng = shared_preferences.getString("rightLng", "");
		leftLng = shared_preferences.getString("leftLng", "");
		// Seeded with the municipality centre. A missing preference falls back to "0.0", giving
		// 0,0, which also equals latitude_municipio and longitude_municipio, so the two stay in
		// step.
		location = new Location("point");
		location.setLatitude(Double.parseDouble( shared_preferences.getString("lat_municipio", "0.0")));
		location.setLongitude(Double.parseDouble( shared_preferences.getString("lon_municipio", "0.0")));

		// Assigns mapView, so it must run before the overlay is added to mapView below.
		initmapView(shared_preferences);//carrega mapa correto para cada caso
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

		((RelativeLayout) findViewById(R.id.rlListtab_map)).setClickable(false);
		((RelativeLayout) findViewById(R.id.rlListtab_map)).setSelected(true);

		((RelativeLayout) findViewById(R.id.rlListtab_layout)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list tab closes this activity and goes back to the list that opened it,
				// while the map tab above is shown as selected and ignores clicks.
				finish();
			}
		});


		mPager = (ViewPager) findViewById(R.id.mappager);
		mPager.setVisibility(View.INVISIBLE);

		multipleDrawable = getResources().getDrawable(R.drawable.pi_location_selected);
		// This drawable is shared by every multi-item marker. Clearing its callback keeps it from
		// pointing back at any view.
		multipleDrawable.setCallback(null);

		Drawable defaultDrawable = getResources().getDrawable(R.drawable.pi_location_spot);


		// Default marker, anchored at its bottom centre so the pin's tip sits on the point, used
		// for items without a marker of their own.
		itemizedOverlay = new MyArrayItemizedOverlay(MyArrayItemizedOverlay.boundCenterBottom(defaultDrawable), this);
		mapView.getOverlays().add(itemizedOverlay);


		btn_center_location = (RelativeLayout) findViewById(R.id.btn_center_location);
		btn_center_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Four outcomes. With GPS off, the user is asked to open the settings. If the map
				// is already following, following is turned off. Otherwise following starts only
				// when a last fix exists, location differs from the municipality centre, and a
				// position marker is present inside the box; any failing check shows an alert
				// instead.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
					//GPS ativado
					if (snapMyLocation){
						snapMyLocation = false;
						btn_center_location.setSelected(false);
					}else{
						if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							// Without either location permission the press does nothing at all: no
							// alert and no state change.
							return;
						}
						Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (gps != null ){
							// location starts as the municipality centre, so equality here means
							// no fix has replaced it yet.
							if (location.getLatitude() == latitude_municipio && location.getLongitude() == longitude_municipio){
								//estamos numa erro em que nao obtevie gps
								showAlertMessagesGPS(getString(R.string.sinalGPS));
							}else{
								if (itemizedOverlay.myLocationIsInItemizedOverlay()){
									// Centres on the drawn position marker rather than on the last
									// fix, so the view matches what is shown on the map.
									GeoPoint p = itemizedOverlay.getMyLocationOverlay().getPoint();
									if (p != null){
										if (UtilFunctions.isInBbox (p.getLatitude(), p.getLongitude(), topLat, bottomLat, rightLng, leftLng)){
											snapMyLocation = true;
											mapView.getController().setCenter(p);
											((RelativeLayout) findViewById(R.id.btn_center_location) ).setSelected(true);	
										}else{
											showAlertMessagesGPS(getString(R.string.foraLimitesMapa));
										}
									}else{
										showAlertMessagesGPS(getString(R.string.foraLimitesMapa));
									}
								}else{
									showAlertMessagesGPS(getString(R.string.foraLimitesMapa));
								}	
							}
						}else{
							//mensagem a dizer que nao obtivemos nenhum sinal de gps valido
							showAlertMessagesGPS(getString(R.string.sinalGPS));
						}
					}
				}else{
					//GPS desativado, pedir ao utilizador para o ligar
					showSettingsAlert();
				}
			}
		});


	}

	/**
	 * Static, and it reaches the activity only through a weak reference, so the location service's
	 * hold on the listener does not keep the activity alive. Updates that arrive once the activity
	 * is gone are ignored.
	 */
	private static class MyLocationListener implements LocationListener {

		private final WeakReference<ShowLocationActivity> mActivity;

		public MyLocationListener(ShowLocationActivity activity)
		{
			mActivity = new WeakReference<ShowLocationActivity>(activity);
		}

		@Override
		public void onLocationChanged(Location loc) {
			if(mActivity.get() != null) {
				mActivity.get().location = loc;
				if (UtilFunctions.isInBbox(loc.getLatitude(), loc.getLongitude(),
						mActivity.get().topLat, mActivity.get().bottomLat, mActivity.get().rightLng, mActivity.get().leftLng)){
					mActivity.get().putMyLocation(loc.getLatitude(), loc.getLongitude());	
					mActivity.get().refreshDistance();
				}else{
					mActivity.get().itemizedOverlay.removeMyLocationOverlay();
					mActivity.get().itemizedOverlay.populateNow();
					mActivity.get().snapMyLocation = false;
					mActivity.get().btn_center_location.setSelected(false);
				}
			}
		}

		/**
		 * Provider changes are not tracked here. The centre button checks isProviderEnabled on
		 * each press, and onResume checks it again.
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}


		@Override
		public void onProviderEnabled(String provider) {

		}


		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {

		}

	}

	/**
	 * Reads the last GPS fix once and draws the position marker for it. It does nothing when GPS
	 * is off, permission is missing or no fix is known.
	 */
	private void getLocationOverlay(SharedPreferences shared_preferences){
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (gps != null ){
				// Stored before putMyLocation, so the pager distance origin reflects this fix even
				// if the marker is not drawn.
				location = gps;
				putMyLocation(gps.getLatitude(), gps.getLongitude());	
			}	
		}
	}

	/**
	 * Points mapView at the cached map file, copying the asset there on first use, and sets zoom
	 * limits and the municipality centre. Any read or write failure is rethrown unchecked, which
	 * stops onCreate.
	 */
	protected void initmapView(SharedPreferences shared_preferences) {
		mapView = (MapView) findViewById(R.id.mapView1);

		// The file is named by the map string resource. Once it exists, later launches reuse it
		// without reading the asset; if the cache is cleared, the next launch copies it again.
		File file = new File(getCacheDir() + "/" + getResources().getString(R.string.mapa));
		if (!file.exists()){
			//tira dos assets
			try {
				InputStream inputStream = this.getAssets().open(getResources().getString(R.string.mapa));
				// available() is used as the full asset length, and readFully() fills the buffer,
				// however many reads that takes. The whole map is held in memory during the copy.
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				new DataInputStream(inputStream).readFully(buffer);
				inputStream.close();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.close();
			} catch (Exception e) {
				throw new RuntimeException( e);
			}
		}	
		mapView.setMapFile(file);
		MapController mapController = mapView.getController();

		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		// The map starts at zoom 15, and the built-in controls allow only zoom levels 13 to 18.
		mapController.setZoom(15);
		mapView.getMapZoomControls().setZoomLevelMin((byte) 13);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 18);

		latitude_municipio = Double.parseDouble(shared_preferences.getString("lat_municipio", "0.0"));
		longitude_municipio = Double.parseDouble(shared_preferences.getString("lon_municipio", "0.0"));
		// utilizar o município para estabelecer o centro do map
		GeoPoint p = new GeoPoint(latitude_municipio, longitude_municipio);
		// The map always opens on the municipality centre; onResume may move it afterwards, to a
		// selected item or to the device.
		mapController.setCenter(p);
	}

	/**
	 * Wires the four section buttons to open CustomizedListViewsFrag with a "key" extra, then
	 * marks the current section. It reads string and parent, so it must run after onResume has
	 * loaded them.
	 */
	private void initGoMenuBar() {

		LinearLayout llbtnGOEAT = (LinearLayout) findViewById(R.id.llbtnGOEAT);
		llbtnGOEAT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CustomizedListViewsFrag.class);
				Bundle mBundle = new Bundle();
				// The "key" values are the receiving activity's section states; their meaning is set
				// there.
				mBundle.putInt("key", CustomizedListViewsFrag.GoEatState);
				i.putExtras(mBundle);
				// CLEAR_TOP reuses a CustomizedListViewsFrag already in the back stack and drops
				// the activities above it, including this map.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
				startActivity(i);
			}
		});

		LinearLayout llbtnGOFUN = (LinearLayout) findViewById(R.id.llbtnGOFUN);
		llbtnGOFUN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CustomizedListViewsFrag.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("key", CustomizedListViewsFrag.GoFunState);
				i.putExtras(mBundle);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
				startActivity(i);
			}
		});

		LinearLayout llbtnGOSLEEP = (LinearLayout) findViewById(R.id.llbtnGOSLEEP);
		llbtnGOSLEEP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),CustomizedListViewsFrag.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("key", CustomizedListViewsFrag.GoSleepState);
				i.putExtras(mBundle);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
				startActivity(i);
			}
		});

		LinearLayout llbtnGOOUT = (LinearLayout) findViewById(R.id.llbtnGOOUT);
		llbtnGOOUT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CustomizedListViewsFrag.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("key", CustomizedListViewsFrag.GoOutState);
				i.putExtras(mBundle);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				startActivity(i);
			}
		});

		//INITBUTTONS
		if (string.compareTo("directorios")==0){
			// The button of the current parent is selected and made unclickable, and the others
			// are made clickable. A parent outside these three cases leaves every button state
			// unchanged.
			switch (parent) {
			case "onde-comer":
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(true);
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(false);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
				break;
			case "onde-ficar":
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(true);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(false);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
				break;
			case "o-que-fazer":
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);
				((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(true);
				((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(false);
				break;
			}
		}
		// For agendas the GOFUN button is the selected one. The directory parents never select
		// GOFUN, so the two sections never mark the same button.
		if (string.compareTo("agendas")==0){
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setSelected(false);
			((LinearLayout) findViewById(R.id.llbtnGOEAT)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setSelected(true);
			((LinearLayout) findViewById(R.id.llbtnGOFUN)).setClickable(false);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setSelected(false);
			((LinearLayout) findViewById(R.id.llbtnGOSLEEP)).setClickable(true);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setSelected(false);
			((LinearLayout) findViewById(R.id.llbtnGOOUT)).setClickable(true);
		}
	}

	/**
	 * Runs after onStart and on each return. It registers GPS updates, reloads the section
	 * strings, sets the header and menu bar according to the opener, rebuilds the markers,
	 * restores the highlight, and then places the position marker. refreshMap empties the marker
	 * list, so the highlight and the position marker must be added after it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean providerenabled = false;

		//checkpermission
		if (locationManager != null ){
			// providerenabled is kept for the follow step at the end, and is false when permission
			// is missing.
			providerenabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (providerenabled){
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Without permission no location is read or followed; the map is still filled.
					providerenabled = false;
				}
				else locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
			}
		}

		SharedPreferences shared_preferences;
		// The same "preferences" file used by onCreate and onStart. The caller writes the section
		// values here before opening the map.
		shared_preferences = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);

		//current activity was parent 
		String parent_activity	= shared_preferences.getString(PARENT_ACTIVITY, "");

		//textos identificadores
		try {
			// getString throws ClassCastException if the key holds a non-string value, so a
			// mistyped value falls back to the empty string.
			slug	= shared_preferences.getString("slug", "");
		} catch (Exception e) {
			slug = "";
		}

		string	= shared_preferences.getString("string", "");
		name	= shared_preferences.getString("name", "");
		try {
			parent	= shared_preferences.getString("parent", "");
		} catch (Exception e) {
			parent = "";
		}

		// Opened from a list: the header and the menu bar are built, and the menu bar include is
		// made visible.
		if (parent_activity.compareTo(PARENT_CUSTOMIZED_LISTS)==0){
			if (this.getIntent().hasExtra("StringValue")) {
				slug = this.getIntent().getExtras().getString("StateValue");
			}
			setCabecalho();
			initGoMenuBar();
			((LinearLayout) findViewById(R.id.includeGomenubarMap)).setVisibility(View.VISIBLE);
		}

		boolean fromDescription = false;
		int selectedId = 0;
		// Opened from a description: the id to highlight is read (0 if absent), the header follows
		// the parent section, and the menu bar is hidden.
		if (parent_activity.compareTo(PARENT_DESCRICAO)==0){
			selectedId = shared_preferences.getInt(TAG_INT_DIR_DESC, 0);
			setCabecalhoPorParent();
			((LinearLayout) findViewById(R.id.includeGomenubarMap)).setVisibility(View.GONE);
			fromDescription = true;
		}

		// slug is passed as refreshMap's state, so it selects the category slug for directories or
		// the category id for agendas.
		refreshMap(slug, string, parent, name);

		// quando vem da descrição, seleciona o item com o id indicado
		itemizedOverlay.addSelectedItemToMapOverlays(fromDescription, selectedId, slug, name);

		// Places the position marker from the last known fix when one exists. This runs for every
		// opener, so the marker also shows on description maps.
		getLocationOverlay(shared_preferences);

		//só se nao estiver recolhendo da descrição
		if (parent_activity.compareTo(PARENT_CUSTOMIZED_LISTS)==0){
			//obter localização do utilizador e deixar o botão ativo para centrar
			if (providerenabled) {
				//GPS ativado
				Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gps != null ){
					// Following starts only when the last fix lies inside the box. Otherwise the
					// button and snapMyLocation are left as they are.
					if (UtilFunctions.isInBbox(gps.getLatitude(), gps.getLongitude(), topLat, bottomLat, rightLng, leftLng)){
						snapMyLocation = true;
						// location was already set to this same last fix by getLocationOverlay
						// just above, so the map centres on the device.
						mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
						((RelativeLayout) findViewById(R.id.btn_center_location)).setSelected(true);
						putMyLocation(gps.getLatitude(), gps.getLongitude());	
						location = gps;
					}
				}
			}
		}
		UtilFunctions.logHeap(this.getApplicationContext());
	}

	/**
	 * Runs before onResume. When opened from a description it turns following off, so
	 * putMyLocation does not move the map away from the selected item.
	 */
	@Override
	protected void onStart(){
		super.onStart();

		SharedPreferences shared_preferences = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
		String parent_activity	= shared_preferences.getString(PARENT_ACTIVITY, "");

		if (parent_activity.compareTo(PARENT_DESCRICAO)==0){
			btn_center_location.setSelected(false);
			snapMyLocation = false;
		}
	}

	/**
	 * Sets the header from the parent section for description maps. An unknown parent, or a
	 * section other than the two shown, leaves the header text unchanged.
	 */
	private void setCabecalhoPorParent() {

		if (string.compareTo("directorios")==0){
			switch (parent) {
			case "onde-comer":
				((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_EAT));            	
				break;
			case "onde-ficar":
				((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_SLEEP));            	
				break;
			case "o-que-fazer":
				((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_OUT));  
				break;
			}
		}
		if (string.compareTo("agendas")==0){
			((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_FUN));  
		}
	}

	/**
	 * Empties the markers and stops GPS updates. selectedItem stays in its field, so onResume can
	 * put the highlight back when not coming from a description.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		itemizedOverlay.reset();
		itemizedOverlay.clear();
		if (locationManager != null ){
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * Rebuilds all markers for the section in string ("directorios" or "agendas"), using state as
	 * the category slug or agenda category. Each query runs the same clustering. An item at
	 * exactly the same coordinates as an existing marker joins it. Otherwise it joins the nearest
	 * marker within MAX_DISTANCE_TO_JOIN. If there is none, it gets its own marker. Any marker
	 * holding more than one item switches to the multiple-item drawable.
	 */
	private void refreshMap(String state, String string, String parent, String nameIntent) {
		// Logs the four inputs under the tag "tag".
		Log.d("tag", "State = " + state + "\nString = " + string + "\n Parent = " + parent + "\n NameIntent = " + nameIntent);
		itemizedOverlay.reset();
		itemizedOverlay.clear();

		// A new DBAdapter is created on every rebuild.
		DBAdapter dbAdapter = new DBAdapter(getApplicationContext());

		//POI directorios
		if (string.compareTo("directorios")==0){

			//estamos a tratar de directorios para a categoria all subcategoria all
			if (parent.equals(state) && (nameIntent.compareTo(getString(R.string.All)) == 0 || nameIntent.compareTo(getString(R.string.GO_EAT)) == 0 
					|| nameIntent.compareTo(getString(R.string.GO_SLEEP)) == 0 || nameIntent.compareTo(getString(R.string.GO_OUT)) == 0)){

				// This branch covers a whole section: the slug equals its parent and the name is
				// All or one of the section titles, so every entry under that parent is shown.
				ArrayList<Directorio> overlayItems = dbAdapter.getDirectoriosIDParent(parent);
				for (int i = 0; i < overlayItems.size(); i++) {
					// Coordinates are stored as strings. A value that is not a number throws
					// NumberFormatException and ends the rebuild at this item.
					double lat = Double.parseDouble(overlayItems.get(i).lat);
					double lon = Double.parseDouble(overlayItems.get(i).lon);
					// Exact double comparison: only items whose coordinates parse to the very same
					// values share a marker here.
					if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
						itemizedOverlay.getMyOverlayItem(lat, lon).addDirectorio(overlayItems.get(i));
						itemizedOverlay.getMyOverlayItem(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
					}else{
						// Only markers within MAX_DISTANCE_TO_JOIN are returned. An empty list
						// means the item is farther than that from every marker, so it starts its
						// own.
						ArrayList<MyOverlayItem> list = itemizedOverlay.getOverlayWithMinDist(overlayItems.get(i));
						if (list != null && list.size() > 0){
							//avaliar distância entre varios e adicionar ao mais certo
							if (list.size() == 1) {
								list.get(0).addDirectorio(overlayItems.get(i));
								list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
							}else if ( list.size() > 1 ){
								// With several markers in range, the item goes to the nearest one.
								// The marker switches to the multi-item image because it now holds
								// at least two items.
								MyOverlayItem myOverlay = itemizedOverlay.returnOverlayWithMinDistance(list, overlayItems.get(i));
								myOverlay.addDirectorio(overlayItems.get(i));
								myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
							}
						}else{
							ArrayList<Directorio> temp = new ArrayList<Directorio>();
							temp.add(overlayItems.get(i));
							MyOverlayItem overlayItem = new MyOverlayItem(temp);
							itemizedOverlay.addOverlay(overlayItem);
						}
					}
				}
				// The map is populated once after the loop, on top of the populate that addOverlay
				// runs for each new marker.
				itemizedOverlay.populateNow();

			}else{
				// Favourites branch: the slug equals its parent and the name is Favoritos, so only
				// the favourite entries of that main category are shown.
				if (parent.equals(state) && nameIntent.compareTo(getString(R.string.FAVORITOS)) == 0){

					ArrayList<Directorio> overlayItems = dbAdapter.getObjFavoritosPorCatPrincipal(state);
					for (int i = 0; i < overlayItems.size(); i++) {
						double lat = Double.parseDouble(overlayItems.get(i).lat);
						double lon = Double.parseDouble(overlayItems.get(i).lon);
						if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
							itemizedOverlay.getMyOverlayItem(lat, lon).addDirectorio(overlayItems.get(i));
							itemizedOverlay.getMyOverlayItem(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
						}else{
							ArrayList<MyOverlayItem> list = itemizedOverlay.getOverlayWithMinDist(overlayItems.get(i));
							if (list != null && list.size() > 0){
								//avaliar distância entre varios e adicionar ao mais certo
								if (list.size() == 1) {
									list.get(0).addDirectorio(overlayItems.get(i));
									list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}else if ( list.size() > 1 ){
									MyOverlayItem myOverlay = itemizedOverlay.returnOverlayWithMinDistance(list, overlayItems.get(i));
									myOverlay.addDirectorio(overlayItems.get(i));
									myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}
							}else{
								ArrayList<Directorio> temp = new ArrayList<Directorio>();
								temp.add(overlayItems.get(i));
								MyOverlayItem overlayItem = new MyOverlayItem(temp);
								itemizedOverlay.addOverlay(overlayItem);
							}
						}
					}
					itemizedOverlay.populateNow();
				}else{
					//as restantes subcategorias a partir do slug da Subcategoria...
					ArrayList<Directorio> overlayItems = dbAdapter.getDirectoriosPorCategoriaSlug(state);
					for (int i = 0; i < overlayItems.size(); i++) {
						double lat = Double.parseDouble(overlayItems.get(i).lat);
						double lon = Double.parseDouble(overlayItems.get(i).lon);
						if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
							itemizedOverlay.getMyOverlayItem(lat, lon).addDirectorio(overlayItems.get(i));
							itemizedOverlay.getMyOverlayItem(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
						}else{
							ArrayList<MyOverlayItem> list = itemizedOverlay.getOverlayWithMinDist(overlayItems.get(i));
							if (list != null && list.size() > 0){
								//avaliar distância entre varios e adicionar ao mais certo
								if (list.size() == 1) {
									list.get(0).addDirectorio(overlayItems.get(i));
									list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}else if ( list.size() > 1 ){
									MyOverlayItem myOverlay = itemizedOverlay.returnOverlayWithMinDistance(list, overlayItems.get(i));
									myOverlay.addDirectorio(overlayItems.get(i));
									myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}
							}else{
								ArrayList<Directorio> temp = new ArrayList<Directorio>();
								temp.add(overlayItems.get(i));
								MyOverlayItem overlayItem = new MyOverlayItem(temp);
								itemizedOverlay.addOverlay(overlayItem);
							}
						}
					}

					itemizedOverlay.populateNow();

				}
			}
		}
		//POI evento
		if (string.compareTo("agendas")==0){
			// Agenda categories use state as an id: "1" means all agendas, "0" means favourites,
			// and anything else is a category id.
			if (state.equals("1")){
				//estamos a tratar de agendas para todas e actividades para o município..
				ArrayList<Agenda> overlayItemsAgenda = dbAdapter.getLocalAgenda();
				// Agenda clustering follows the same steps as directories, using the
				// agenda-specific lookups.
				for (int i = 0; i < overlayItemsAgenda.size(); i++) {
					double lat = Double.parseDouble(overlayItemsAgenda.get(i).lat);
					double lon = Double.parseDouble(overlayItemsAgenda.get(i).lon);
					if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
						itemizedOverlay.getMyOverlayItemAgenda(lat, lon).addAgenda(overlayItemsAgenda.get(i));
						itemizedOverlay.getMyOverlayItemAgenda(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
					}else{
						ArrayList<MyOverlayItemAgenda> list = itemizedOverlay.getOverlayWithMinDistAgenda(overlayItemsAgenda.get(i));
						if (list != null && list.size() > 0){
							//avaliar distância entre varios e adicionar ao mais certo
							if (list.size() == 1) {
								list.get(0).addAgenda(overlayItemsAgenda.get(i));
								list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
							}else if ( list.size() > 1 ){
								MyOverlayItemAgenda myOverlay = itemizedOverlay.returnOverlayWithMinDistanceAgenda(list, overlayItemsAgenda.get(i));
								myOverlay.addAgenda(overlayItemsAgenda.get(i));
								myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
							}
						}else{
							ArrayList<Agenda> temp = new ArrayList<Agenda>();
							temp.add(overlayItemsAgenda.get(i));
							MyOverlayItemAgenda overlayItem = new MyOverlayItemAgenda(temp);
							itemizedOverlay.addOverlay(overlayItem);
						}
					}
				}

				itemizedOverlay.populateNow();
			}else{
				if (state.equals("0")){
					// agendas para os favoritos
					ArrayList<Agenda> overlayItemsAgenda = dbAdapter.getFavObjAgenda();
					// Favourite agenda events, clustered the same way.
					for (int i = 0; i < overlayItemsAgenda.size(); i++) {
						double lat = Double.parseDouble(overlayItemsAgenda.get(i).lat);
						double lon = Double.parseDouble(overlayItemsAgenda.get(i).lon);
						if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
							itemizedOverlay.getMyOverlayItemAgenda(lat, lon).addAgenda(overlayItemsAgenda.get(i));
							itemizedOverlay.getMyOverlayItemAgenda(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
						}else{
							ArrayList<MyOverlayItemAgenda> list = itemizedOverlay.getOverlayWithMinDistAgenda(overlayItemsAgenda.get(i));
							if (list != null && list.size() > 0){
								//avaliar distância entre varios e adicionar ao mais certo
								if (list.size() == 1) {
									list.get(0).addAgenda(overlayItemsAgenda.get(i));
									list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}else if ( list.size() > 1 ){
									MyOverlayItemAgenda myOverlay = itemizedOverlay.returnOverlayWithMinDistanceAgenda(list, overlayItemsAgenda.get(i));
									myOverlay.addAgenda(overlayItemsAgenda.get(i));
									myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}
							}else{
								ArrayList<Agenda> temp = new ArrayList<Agenda>();
								temp.add(overlayItemsAgenda.get(i));
								MyOverlayItemAgenda overlayItem = new MyOverlayItemAgenda(temp);
								itemizedOverlay.addOverlay(overlayItem);
							}
						}
					}
					itemizedOverlay.populateNow();
				}else{
					// agendas para as subcategorias restantes de agenda

					ArrayList<Agenda> overlayItemsAgenda = dbAdapter.getAgendaPorAgendaCategoria(state);
					for (int i = 0; i < overlayItemsAgenda.size(); i++) {
						double lat = Double.parseDouble(overlayItemsAgenda.get(i).lat);
						double lon = Double.parseDouble(overlayItemsAgenda.get(i).lon);
						if (itemizedOverlay.existsOverlayWithLatLon(lat, lon)){
							itemizedOverlay.getMyOverlayItemAgenda(lat, lon).addAgenda(overlayItemsAgenda.get(i));
							itemizedOverlay.getMyOverlayItemAgenda(lat, lon).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
						}else{
							ArrayList<MyOverlayItemAgenda> list = itemizedOverlay.getOverlayWithMinDistAgenda(overlayItemsAgenda.get(i));
							if (list != null && list.size() > 0){
								//avaliar distância entre varios e adicionar ao mais certo
								if (list.size() == 1) {
									list.get(0).addAgenda(overlayItemsAgenda.get(i));
									list.get(0).setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}else if ( list.size() > 1 ){
									MyOverlayItemAgenda myOverlay = itemizedOverlay.returnOverlayWithMinDistanceAgenda(list, overlayItemsAgenda.get(i));
									myOverlay.addAgenda(overlayItemsAgenda.get(i));
									myOverlay.setMarker(itemizedOverlay.boundCenterBottom(multipleDrawable));
								}
							}else{
								ArrayList<Agenda> temp = new ArrayList<Agenda>();
								temp.add(overlayItemsAgenda.get(i));
								MyOverlayItemAgenda overlayItem = new MyOverlayItemAgenda(temp);
								itemizedOverlay.addOverlay(overlayItem);
							}
						}
					}
					itemizedOverlay.populateNow();
				}
			}
		}
	}

	/**
	 * Keeps all markers in mapOverlays and serves them to mapsforge through createItem and size.
	 * The list holds cluster markers, the highlight (titled SELECTED_ITEM) and the position
	 * marker. After changing the list, populate or populateNow must be called before the map shows
	 * the change.
	 */
	private static class MyArrayItemizedOverlay extends ArrayItemizedOverlay{
		public ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
		/**
		 * The highlight currently shown, or null. It outlives reset, because only the list is
		 * cleared, which lets it be re-added after a rebuild.
		 */
		private OverlayItem selectedItem = null;
		/**
		 * Weak, like the listener's reference, so the overlay does not keep the activity alive.
		 * Callers dereference it without a null check.
		 */
		private final WeakReference<ShowLocationActivity> context;
		private static final String SELECTED_ITEM = "SELECTED_ITEM";


		public MyArrayItemizedOverlay(Drawable defaultMarker, ShowLocationActivity a) 
		{
			super(boundCenterBottom(defaultMarker));
			context = new WeakReference<ShowLocationActivity>(a);
		}

		/**
		 * Empties the list and repopulates, leaving selectedItem untouched.
		 */
		public void reset(){
			mapOverlays.clear();
			populateNow();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return  mapOverlays.size();
		}

		/**
		 * Returns the index of the new marker. For example, adding to a list of 3 markers returns
		 * 3.
		 */
		public int addOverlay(OverlayItem marker){
			mapOverlays.add(marker);
			populate();
			return mapOverlays.size() - 1;
		}

		/**
		 * When opening from a description, this finds the marker containing id selectedId, adds a
		 * highlight marker at that point, fills the pager with that marker's items, and centres at
		 * zoom 15. Directory and agenda ids are compared to the same selectedId. If several markers
		 * match, each match adds a highlight and the last one wins the pager. Otherwise it re-adds
		 * the previous highlight, if any, after the rebuild has cleared it.
		 */
		public void addSelectedItemToMapOverlays(boolean fromDescription, int selectedId, String slug, String nameIntent ) {
			if (fromDescription){

				// Cleared first so that a highlight left from an earlier visit is not re-added
				// when no item matches.
				selectedItem = null;

				double lat_dist;
				double lon_dist;
				// Distances in the pager are measured from the device when it is inside the box,
				// and from the municipality centre otherwise.
				if (UtilFunctions.isInBbox(context.get().location.getLatitude(), context.get().location.getLongitude(), context.get().topLat, context.get().bottomLat, context.get().rightLng, context.get().leftLng)){
					lat_dist = context.get().location.getLatitude(); 
					lon_dist = context.get().location.getLongitude();
				} else {
					lat_dist = context.get().latitude_municipio; 
					lon_dist = context.get().longitude_municipio;
				}

				for (int i = 0; i < mapOverlays.size(); i++) {
					if (mapOverlays.get(i) instanceof MyOverlayItem) {
						MyOverlayItem myOverlayItem = (MyOverlayItem) mapOverlays.get(i);
						ArrayList<Directorio> arrayDirectorios = myOverlayItem.getArrayDirectorios();
						for (int j = 0; j < arrayDirectorios.size(); j++) {
							Directorio itemDirectorio = arrayDirectorios.get(j);
							// Matched by id only, so an item whose id appears in several clusters
							// gets several highlights.
							if (selectedId == itemDirectorio.idDirectorio) {
								double lat = Double.parseDouble(itemDirectorio.lat);
								double lon = Double.parseDouble(itemDirectorio.lon);

								Drawable selectedDrawable;
								// A cluster with more than one item gets the success image as its
								// highlight, and a single item gets user_location_spot.
								// toggleMyOverlay uses the same rule.
								if (arrayDirectorios.size()>1){
									selectedDrawable = context.get().getResources().getDrawable(R.drawable.success);
								}else{
									selectedDrawable = context.get().getResources().getDrawable(R.drawable.user_location_spot);
								}
								selectedDrawable.setCallback(null);

								selectedItem = new OverlayItem(new GeoPoint(lat, lon), SELECTED_ITEM, SELECTED_ITEM, boundCenterBottom(selectedDrawable));
								mapOverlays.add(selectedItem);

								MapViewPagerAdapter adapter = new MapViewPagerAdapter(context.get(), arrayDirectorios ,null, lat_dist, lon_dist, slug, nameIntent);
								context.get().mPager.setAdapter(adapter);
								// Pages to the item's position inside its cluster. For example, a
								// match at j = 2 opens the pager on its third page.
								context.get().mPager.setCurrentItem(j);
								context.get().mPager.setVisibility(View.VISIBLE);
								context.get().mapView.getController().setCenter(new GeoPoint(Double.parseDouble(itemDirectorio.lat), Double.parseDouble(itemDirectorio.lon)));
								context.get().mapView.getController().setZoom(15);
							}
						}
					}
					if (mapOverlays.get(i) instanceof MyOverlayItemAgenda) {
						MyOverlayItemAgenda myOverlayItemAgenda = (MyOverlayItemAgenda) mapOverlays.get(i);
						ArrayList<Agenda> arrayAgendas = myOverlayItemAgenda.getArrayAgendas();
						for (int j = 0; j < arrayAgendas.size(); j++) {
							Agenda itemAgenda = arrayAgendas.get(j);
							if (selectedId == itemAgenda.id) {
								double lat = Double.parseDouble(itemAgenda.lat);
								double lon = Double.parseDouble(itemAgenda.lon);

								Drawable selectedDrawable;
								if (arrayAgendas.size()>1){
									selectedDrawable = context.get().getResources().getDrawable(R.drawable.success);
								}else{
									selectedDrawable = context.get().getResources().getDrawable(R.drawable.user_location_spot);
								}
								selectedDrawable.setCallback(null);

								selectedItem = new OverlayItem(new GeoPoint(lat, lon), SELECTED_ITEM, SELECTED_ITEM, boundCenterBottom(selectedDrawable));
								mapOverlays.add(selectedItem);

								MapViewPagerAdapter adapter = new MapViewPagerAdapter(context.get(), null ,arrayAgendas, lat_dist, lon_dist, slug, nameIntent);
								context.get().mPager.setAdapter(adapter);
								context.get().mPager.setCurrentItem(j);
								context.get().mPager.setVisibility(View.VISIBLE);
								context.get().mapView.getController().setCenter(new GeoPoint(Double.parseDouble(itemAgenda.lat), Double.parseDouble(itemAgenda.lon)));
								context.get().mapView.getController().setZoom(15);
							}
						}
					}
				}

			}else{
				// When not coming from a description, the highlight cleared by the rebuild is put
				// back where it was.
				if (selectedItem != null) {
					mapOverlays.add(selectedItem);
					populateNow();
				}
			}
		}

		/**
		 * Receives the index of the tapped marker in mapOverlays and returns true, so mapsforge
		 * treats the tap as handled.
		 */
		@Override
		protected boolean onTap(int i) {
			double lat_dist;
			double lon_dist;

			// Tapping the highlight removes it, clears selectedItem and hides the pager.
			if (mapOverlays.get(i).getTitle().compareTo(SELECTED_ITEM)==0){
				mapOverlays.remove(i);
				selectedItem = null;
				context.get().mPager.setVisibility(View.GONE);
				populateNow();
			}else{
				// The same distance-origin rule as addSelectedItemToMapOverlays: the device if
				// inside the box, else the municipality centre.
				if (UtilFunctions.isInBbox(context.get().location.getLatitude(), context.get().location.getLongitude(), context.get().topLat, context.get().bottomLat, context.get().rightLng, context.get().leftLng)){
					lat_dist = context.get().location.getLatitude(); 
					lon_dist = context.get().location.getLongitude();
				} else {
					lat_dist = context.get().latitude_municipio; 
					lon_dist = context.get().longitude_municipio;
				}

				if (mapOverlays.get(i)  instanceof MyOverlayItem){	
					MyOverlayItem myOverlayItem = (MyOverlayItem) mapOverlays.get(i); 
					ArrayList<Directorio> arrayDirectorios = myOverlayItem.getArrayDirectorios();
					// The pager receives the cluster's directory list and the slug and name loaded
					// by onResume, then the highlight is moved onto the tapped marker.
					MapViewPagerAdapter adapter = new MapViewPagerAdapter(context.get(), arrayDirectorios ,null, lat_dist, lon_dist, context.get().slug, context.get().name);
					context.get().mPager.setAdapter(adapter);
					// A tap on the position marker matches neither branch, so no pager or
					// highlight change follows.
					toggleMyOverlay(mapOverlays.get(i));
				}
				if (mapOverlays.get(i)  instanceof MyOverlayItemAgenda){
					MyOverlayItemAgenda myOverlayItemAgenda = (MyOverlayItemAgenda) mapOverlays.get(i); 
					ArrayList<Agenda> arrayAgendas = myOverlayItemAgenda.getArrayAgendas();
					MapViewPagerAdapter adapter = new MapViewPagerAdapter(context.get(), null ,arrayAgendas, lat_dist, lon_dist, context.get().slug, context.get().name);
					context.get().mPager.setAdapter(adapter);
					toggleMyOverlay(mapOverlays.get(i));
				}
			}
			return true;
		}

		//compara a lat e lon
		public boolean existsOverlayWithLatLon(double latitude, double longitude) {
			for (int i = 0; i < mapOverlays.size(); i++) {
				if (mapOverlays.get(i)  instanceof MyOverlayItem){
					if (((MyOverlayItem) mapOverlays.get(i)).getLatitude() == latitude && ((MyOverlayItem) mapOverlays.get(i)).getLongitude() == longitude) {
						return true;
					}
				}else{   
					if (mapOverlays.get(i)  instanceof MyOverlayItemAgenda){
						if (((MyOverlayItemAgenda) mapOverlays.get(i)).getLatitude() == latitude && ((MyOverlayItemAgenda) mapOverlays.get(i)).getLongitude() == longitude) {
							return true;
						}
					}
				}
			}
			return false;
		}

		//Obtem a overlays que possam conter o directorio conforme distancia
		public ArrayList<MyOverlayItem> getOverlayWithMinDist(Directorio directorioSelected) {
			ArrayList<MyOverlayItem> mapOverlaysMinor = new ArrayList<MyOverlayItem>();

			for (int i = 0; i < mapOverlays.size(); i++) {
				double distancia = directorioSelected.distanceBetween(mapOverlays.get(i).getPoint().getLatitude(), mapOverlays.get(i).getPoint().getLongitude());
				if (distancia <= MAX_DISTANCE_TO_JOIN){
					mapOverlaysMinor.add((MyOverlayItem) mapOverlays.get(i));
				}
			}
			return mapOverlaysMinor;
		}

		/**
		 * Picks the nearest marker. It starts from the first one, and a strict comparison keeps
		 * the earlier marker on ties. For example, distances 0.012, 0.005 and 0.005 give the
		 * second marker. The list must be non-empty; a null list returns null.
		 */
		public MyOverlayItem returnOverlayWithMinDistance(ArrayList<MyOverlayItem> list1, Directorio dirSelect) {
			MyOverlayItem result = null;
			double minDistance = 0;
			if (list1 != null){
				result = list1.get(0);//partir que o primeiro é o mais certo
				minDistance = dirSelect.distanceBetween(result.getLatitude(), result.getLongitude());

				for (int i = 1; i < list1.size(); i++) {
					double tempDistance = dirSelect.distanceBetween(list1.get(i).getLatitude(), list1.get(i).getLongitude());
					if (tempDistance < minDistance){
						minDistance = tempDistance;
						result = list1.get(i);
					}
				}
			}
			return result;
		}

		//Obtem a overlays que possam conter a agenda conforme distancia
		public ArrayList<MyOverlayItemAgenda> getOverlayWithMinDistAgenda(Agenda AgendaSelected) {
			ArrayList<MyOverlayItemAgenda> mapOverlaysMinor = new ArrayList<MyOverlayItemAgenda>();

			for (int i = 0; i < mapOverlays.size(); i++) {
				double distancia = AgendaSelected.distanceBetween(mapOverlays.get(i).getPoint().getLatitude(), mapOverlays.get(i).getPoint().getLongitude());
				if (distancia <= MAX_DISTANCE_TO_JOIN){
					mapOverlaysMinor.add((MyOverlayItemAgenda) mapOverlays.get(i));
				}
			}
			return mapOverlaysMinor;
		}

		/**
		 * Agenda counterpart of returnOverlayWithMinDistance, with the same first-wins rule on
		 * ties.
		 */
		public MyOverlayItemAgenda returnOverlayWithMinDistanceAgenda(ArrayList<MyOverlayItemAgenda> list1, Agenda dirSelect) {
			MyOverlayItemAgenda result = null;
			double minDistance = 0;
			if (list1 != null){
				result = list1.get(0);//partir que o primeiro é o mais certo
				minDistance = dirSelect.distanceBetween(result.getLatitude(), result.getLongitude());

				for (int i = 1; i < list1.size(); i++) {
					double tempDistance = dirSelect.distanceBetween(list1.get(i).getLatitude(), list1.get(i).getLongitude());
					if (tempDistance < minDistance){
						minDistance = tempDistance;
						result = list1.get(i);
					}
				}
			}
			return result;
		}


		/**
		 * Returns the first directory marker whose latitude and then longitude equal the arguments
		 * exactly, or null if none does.
		 */
		public MyOverlayItem getMyOverlayItem(double lat, double lon) {
			MyOverlayItem overlayItem = null; 
			for (int i = 0; i < mapOverlays.size(); i++) {

				if ( (((MyOverlayItem) mapOverlays.get(i)).getLatitude() == lat) && mapOverlays.get(i)   instanceof MyOverlayItem){
					if ( (((MyOverlayItem) mapOverlays.get(i)).getLongitude() == lon) ) {
						overlayItem = ((MyOverlayItem) mapOverlays.get(i));
						break;
					}
				}
			}
			return overlayItem;
		}


		/**
		 * Removes the marker whose title and snippet both match the position-marker pair. It does
		 * not repopulate, so callers must call populate afterwards.
		 */
		public void removeMyLocationOverlay() {
			for (int i = 0; i < mapOverlays.size(); i++) {
				if (mapOverlays.get(i).getTitle().compareTo(myloc_name) == 0 && mapOverlays.get(i).getSnippet().compareTo(myloc_snippet) == 0){
					mapOverlays.remove(i);
				}
			}
		}


		/**
		 * Agenda counterpart of getMyOverlayItem: first exact match, or null.
		 */
		public MyOverlayItemAgenda getMyOverlayItemAgenda(double lat, double lon) {
			MyOverlayItemAgenda overlayItem = null; 
			for (int i = 0; i < mapOverlays.size(); i++) {
				if ( (((MyOverlayItemAgenda) mapOverlays.get(i)).getLatitude() == lat) && mapOverlays.get(i) instanceof MyOverlayItemAgenda){
					if ( (((MyOverlayItemAgenda) mapOverlays.get(i)).getLongitude() == lon) ) {
						overlayItem = ((MyOverlayItemAgenda) mapOverlays.get(i));
						break;
					}
				}
			}
			return overlayItem;
		}

		/**
		 * Lets the activity trigger the inherited populate after changing the list.
		 */
		public void populateNow() {
			populate();
		}

		/**
		 * Returns the first position marker found, or null when none is in the list.
		 */
		public OverlayItem getMyLocationOverlay() {
			for (int i = 0; i < mapOverlays.size(); i++) {
				if (mapOverlays.get(i).getTitle().compareTo(myloc_name) == 0 && mapOverlays.get(i).getSnippet().compareTo(myloc_snippet) == 0){
					return mapOverlays.get(i) ;
				}
			}
			return null;
		}

		/**
		 * True when the list holds a position marker, using the same title-and-snippet test as
		 * getMyLocationOverlay.
		 */
		public boolean myLocationIsInItemizedOverlay(){
			for (int i = 0; i < mapOverlays.size(); i++) {
				if (mapOverlays.get(i).getTitle().compareTo(ShowLocationActivity.myloc_name) == 0 && mapOverlays.get(i).getSnippet().compareTo(ShowLocationActivity.myloc_snippet) == 0){
					return true;
				}
			}
			return false;
		}

		/**
		 * Moves the highlight onto the tapped marker and shows the pager. With no highlight, one
		 * is added. With a highlight still in the list, it is replaced by one at the new point.
		 * With a highlight no longer in the list, nothing is added and only populate runs.
		 */
		private void toggleMyOverlay(OverlayItem item) {
			int arraySize = 0;
			if (item  instanceof MyOverlayItem){
				arraySize = ((MyOverlayItem) item).getArrayDirectorios().size();
			}
			if (item  instanceof MyOverlayItemAgenda){
				arraySize = ((MyOverlayItemAgenda) item).getArrayAgendas().size();
			}

			// The highlight image depends on the cluster size counted above: the success image
			// above one item, user_location_spot otherwise.
			if (selectedItem == null) {
				Drawable selectedDrawable;
				if (arraySize > 1){
					selectedDrawable = context.get().getResources().getDrawable(R.drawable.success);	
				}else{
					selectedDrawable = context.get().getResources().getDrawable(R.drawable.user_location_spot);	
				}
				selectedDrawable.setCallback(null);
				selectedItem = new OverlayItem(item.getPoint(), SELECTED_ITEM, SELECTED_ITEM, boundCenterBottom(selectedDrawable));
				mapOverlays.add(selectedItem);

				context.get().mPager.setVisibility(View.VISIBLE);
			} else {
				if ( mapOverlays.contains(selectedItem)) {
					mapOverlays.remove(selectedItem);
					selectedItem = null;
					context.get().mPager.setVisibility(View.GONE);

					Drawable selectedDrawable;
					if (arraySize > 1){
						selectedDrawable = context.get().getResources().getDrawable(R.drawable.success);	
					}else{
						selectedDrawable = context.get().getResources().getDrawable(R.drawable.user_location_spot);	
					}

					selectedDrawable.setCallback(null);
					selectedItem = new OverlayItem(item.getPoint(), SELECTED_ITEM, SELECTED_ITEM, boundCenterBottom(selectedDrawable));
					mapOverlays.add(selectedItem);

					context.get().mPager.setVisibility(View.VISIBLE);
				}
			}
			populateNow();
		}

	}

	/**
	 * Releases the screen's views. The overlays and child views are removed from the map before
	 * the map itself is handed to unbindDrawables.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOEAT));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOFUN));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOOUT));
		UtilFunctions.unbindDrawables(findViewById(R.id.botaoGOSLEEP));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOEAT));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOFUN));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOSLEEP));
		UtilFunctions.unbindDrawables(findViewById(R.id.llbtnGOOUT));
		UtilFunctions.unbindDrawables(findViewById(R.id.btn_center_location));
		UtilFunctions.unbindDrawables(findViewById(R.id.rlListtab_map));
		UtilFunctions.unbindDrawables(findViewById(R.id.rlListtab_layout));

		UtilFunctions.unbindDrawables(findViewById(R.id.rltvcab));
		mapView.getOverlays().clear();
		mapView.removeAllViews();
		UtilFunctions.unbindDrawables(mPager);
		UtilFunctions.unbindDrawables(mapView);
	}

	/**
	 * Replaces the position marker. A new one is drawn only when the latitude and the longitude
	 * each differ from the municipality centre and the point is inside the box. For example, a fix
	 * sharing only its latitude with the centre draws no marker. When following is on, the map
	 * recentres on the new marker.
	 */
	public void putMyLocation(double latitude, double longitude) {
		itemizedOverlay.removeMyLocationOverlay();
		if ( (latitude != latitude_municipio) && (longitude != longitude_municipio) && UtilFunctions.isInBbox(latitude, longitude, topLat, bottomLat, rightLng, leftLng))
		{
			GeoPoint mMapPosition = new GeoPoint(latitude, longitude);
			Drawable marker = getResources().getDrawable(R.drawable.minhaloc1);

			OverlayItem overlayitem = new OverlayItem(mMapPosition, myloc_name, myloc_snippet, itemizedOverlay.boundCenterBottom(marker));
			itemizedOverlay.addOverlay(overlayitem);
			itemizedOverlay.populateNow();
			// Redraws the map view so the moved marker appears without waiting for another change.
			mapView.invalidate();
			//seguir a minha posição se o botão de centrar estiver ativo
			if (snapMyLocation){
				mapView.getController().setCenter(mMapPosition);	
			}
		}
	}

	/**
	 * Pushes the current location into the pager adapter's origin fields and notifies the pager,
	 * so the listed distances follow the device. Nothing happens until a marker has filled the
	 * pager.
	 */
	public void refreshDistance() {
		//atualizar a distância mostrada no pager
		if (mPager != null && mPager.getAdapter() != null && location != null){
			((MapViewPagerAdapter) mPager.getAdapter()).latitude = location.getLatitude();
			((MapViewPagerAdapter) mPager.getAdapter()).longitude = location.getLongitude();
			mPager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Sets the header for list-opened maps. For directories, a subcategory shows its name, a
	 * section slug shows the section title, and any other slug shows All or Favoritos only when
	 * the name matches one of them. For agendas the header follows the numeric slug.
	 */
	private void setCabecalho() {

		//INITCABECALHO
		if (string.compareTo("directorios")==0){
			// slug differs from parent, so it is a subcategory, and its name is shown as the
			// header.
			if (!parent.equals(slug)){
				((TextView) findViewById(R.id.tvCabecalho)).setText(name);
			}else{
				switch (slug) {
				case "onde-comer":
					((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_EAT));            	
					break;
				case "onde-ficar":
					((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_SLEEP));            	
					break;
				case "o-que-fazer":
					((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.GO_OUT));            	
					break;
				default:
					if (name.compareTo(getString(R.string.All))==0){
						((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.All));
					}else{
						if (name.compareTo(getString(R.string.FAVORITOS))==0){
							((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.FAVORITOS));
						} 
					}
					break;
				}
			}
		}

		if (string.compareTo("agendas")==0){
			try {
				// A non-numeric slug throws NumberFormatException, which is caught, and the header
				// stays as it was. A slug of 1 shows All, 0 shows Favoritos, and any value above 1
				// shows the category name.
				int Stateint = Integer.valueOf(slug);
				if (Stateint == 1){
					((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.All));
				}
				if (Stateint == 0){
					((TextView) findViewById(R.id.tvCabecalho)).setText(getString(R.string.FAVORITOS));
				}
				if (Stateint > 1){
					((TextView) findViewById(R.id.tvCabecalho)).setText(name);
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	/**
	 * Offers to open the system location settings. When the user comes back, onResume runs again
	 * and registers GPS updates if the provider is now enabled.
	 */
	private void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.dialogTitleGPS));
		// Setting Dialog Message
		alertDialog.setMessage(getString(R.string.dialogMessageGPS));
		// On pressing Settings button
		alertDialog.setPositiveButton(getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		alertDialog.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Shows a GPS-titled alert with the given message. It changes no state, so the user just
	 * presses the centre button again later.
	 */
	private void showAlertMessagesGPS(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.dialogTitleGPS));
		// Setting Dialog Message
		alertDialog.setMessage(message);
		// OK button only dismisses the dialog
		alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

			}
		});

		// Showing Alert Message
		alertDialog.show();
	}
}
