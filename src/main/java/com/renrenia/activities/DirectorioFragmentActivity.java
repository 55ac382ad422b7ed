/*
 * Shows the directory entries of one section as swipeable pages, opening on the entry whose id
 * arrived in the intent. onCreate reads the map bounding box and municipality centre from the
 * shared "preferences", wires the header and action buttons, and loads the entry list from
 * DBAdapter according to the category, parent and list-state extras. The first onResume fixes a
 * current position, gives each entry its distance, sorts by distance and builds the pager. The
 * field position follows the page on screen, and the share, contact, route and favourite actions
 * all act on that entry. The id of the visible entry is written to the preferences under a key
 * defined by ShowLocationActivity, and the permission callbacks resume the contact and map actions
 * once the user answers.
 */
package com.renrenia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Directorio;
import com.renrenia.objects.UtilFunctions;
import com.renrenia.showlocation.ShowLocationActivity;
import com.bririnix.caminha.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Pager showing directorio descriptions, with a map tab
 */
public class DirectorioFragmentActivity extends FragmentActivity {
    /**
     * Entries behind the pager. They are chosen in onCreate and sorted by distance in the first
     * onResume, and every page index is an index into this list.
     */
    private ArrayList<Directorio> arrayDirectorios;
    /**
     * Directory id passed as the "state" extra. The first onResume opens the page whose entry has
     * this id, or page 0 when none matches.
     */
    private int key_id;
    private ViewPager mPager;
    /**
     * Index of the page on screen, updated by the page listener. The share, contact, route and
     * permission-result paths all read the entry at this index.
     */
    private int position;
    /**
     * Whether the entry last bound by actFavButton is a favourite. Each tap on the favourite
     * button flips it together with the checkbox and the database row.
     */
    private boolean is_in_fav = false;
    /**
     * Lets only the first onResume build the pager; later resumes just refresh the location.
     */
    private boolean first_time = true;

    /**
     * Municipality centre, parsed from the preferences with 0.0 when the key is absent. It is used
     * whenever no usable GPS fix exists.
     */
    private double latitude_municipio, longitude_municipio;
    /**
     * Bounding-box edges are kept as the stored strings and passed unchanged to
     * UtilFunctions.isInBbox to accept or reject a GPS fix.
     */
    private String topLat;
    private String bottomLat;
    private String rightLng;
    private String leftLng;
    /**
     * Position for distance work, set again by getLastLocation on every resume.
     */
    public double latitude;
    public double longitude;
    private LocationManager locationManager;
    private Location location;

    /**
     * Position captured once, in the first onResume. Later resumes compare the fresh location with
     * it and refresh the pager adapter when they differ.
     */
    private double last_latitude;
    private double last_longitude;

    //Permission request to contacts
    final int MY_PERMISSIONS_REQUEST_CONTACTS = 102;
    //Permission request to read storage
    final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 103;

    /**
     * Lets the anonymous listeners reach the activity, since inside them `this` is the listener.
     */
    final Activity activity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vpdescricaodirectorio);

        ImageView home = findViewById(R.id.ivIconApp);
        home.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                // With CLEAR_TOP, any activities above an existing HomeActivity in the task are
                // closed instead of a new screen being stacked on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The same "preferences" file is read here for the bounding box and later receives the
        // selected entry id and the map's parent marker.
        final SharedPreferences pref = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        topLat = pref.getString("topLat", "");
        bottomLat = pref.getString("bottomLat", "");
        rightLng = pref.getString("rightLng", "");
        leftLng = pref.getString("leftLng", "");
        // A missing key yields 0.0, but a stored value that is not a number makes parseDouble
        // throw NumberFormatException.
        latitude_municipio = Double.parseDouble(pref.getString("lat_municipio", "0.0"));
        longitude_municipio = Double.parseDouble(pref.getString("lon_municipio", "0.0"));

        RelativeLayout map_tab = (RelativeLayout) findViewById(R.id.rlListtab_map);
        map_tab.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The map tab needs storage permission. Without it the permission is
                        // requested, possibly after an explanation dialog, and
                        // onRequestPermissionsResult opens the map on a grant.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // No permission for external storage
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.

                                new android.app.AlertDialog.Builder(activity)
                                        .setMessage(getResources().getString(R.string.permission_explanation_memory))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Read and write are requested under one code. The
                                                // result handler checks only the first result, which
                                                // is the read permission.
                                                ActivityCompat.requestPermissions(activity,
                                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                        .create()
                                        .show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                            }

                        } else {
                            //We already have all permissions

                            final Intent i = new Intent(getApplicationContext(), ShowLocationActivity.class);
                            // Marks this screen as the map's parent before starting it. commit
                            // writes synchronously, so the value is stored before the map activity
                            // starts.
                            pref.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_DESCRICAO).commit();


                            // REORDER_TO_FRONT brings an existing map activity in the task forward
                            // rather than creating another.
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                            startActivity(i);
                        }

                    }
                });

        // The list tab is shown selected and made unclickable because this screen is the list
        // side.
        RelativeLayout map_tab_disable = (RelativeLayout) findViewById(R.id.rlListtab_layout);
        map_tab_disable.setClickable(false);
        map_tab_disable.setSelected(true);

        Bundle extras;
        // All four extras are required. If any is missing, no button is wired and no list or pager
        // is set up.
        if (getIntent().hasExtra("string") && getIntent().hasExtra("childCat") && getIntent().hasExtra("parent") && getIntent().hasExtra("state")) {
            extras = getIntent().getExtras();
            String list_state = extras.getString("string");
            String slug_current_cat = extras.getString("childCat");
            String slug_parent = extras.getString("parent");
            // "state" carries the id of the entry to open first, not a list state.
            key_id = extras.getInt("state");


            //define actions on every button
            //share
            LinearLayout share_button = (LinearLayout) findViewById(R.id.include4);
            share_button.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            clickOnShareButton(v);
                        }
                    });
            //contact
            LinearLayout contact_button = (LinearLayout) findViewById(R.id.include2);
            contact_button.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            clickOnContactButton();
                        }
                    });
            //route
            LinearLayout route_button = (LinearLayout) findViewById(R.id.include1);
            route_button.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            clickOnRouteButton();
                        }
                    });

            // The header is chosen by parent slug; an unknown slug leaves the layout default in
            // place.
            switch (slug_parent) {
                case "o-que-fazer":
                    ((TextView) findViewById(R.id.tvCabecalho)).setText(getResources().getString(R.string.GO_OUT));

                    break;
                case "onde-comer":
                    ((TextView) findViewById(R.id.tvCabecalho)).setText(getResources().getString(R.string.GO_EAT));

                    break;
                case "onde-ficar":
                    ((TextView) findViewById(R.id.tvCabecalho)).setText(getResources().getString(R.string.GO_SLEEP));

                    break;
                default:
                    break;
            }

            DBAdapter tb = new DBAdapter(getApplicationContext());

            // The three tests pick the list. A slug equal to the parent outside the favourites
            // state gives every entry of the parent. A different, non-empty child slug gives that
            // category's entries. A slug equal to the parent in the favourites state gives the
            // parent's favourites. For example, childCat "onde-comer", parent "onde-comer" and
            // string equal to FAVORITOS load the favourites of onde-comer. compareTo returning 0
            // means the strings are exactly equal.
            if (slug_current_cat.equals(slug_parent) && list_state.compareTo(getString(R.string.FAVORITOS)) != 0) {
                arrayDirectorios = tb.getDirectoriosIDParent(slug_parent);
            }
            if (!slug_current_cat.equals(slug_parent) && !slug_current_cat.equals("")) {
                arrayDirectorios = tb.getDirectoriosPorCategoriaSlug(slug_current_cat);
            }
            if (slug_current_cat.equals(slug_parent) && list_state.compareTo(getString(R.string.FAVORITOS)) == 0) {
                arrayDirectorios = tb.getObjFavoritosPorCatPrincipal(slug_parent);
            }

            mPager = (ViewPager) findViewById(R.id.pagerDescricao1);
        }

    }

    /**
     * Resumes whichever action asked for permission, using the request code to tell the contact
     * request from the storage request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Acts on the entry of the current page, as clickOnContactButton does when
                    // permission is already held.
                    Directorio d = arrayDirectorios.get(position);

                    // An empty telefone means there is no number to save, so a toast is shown
                    // instead of adding a contact.
                    if (d.telefone.compareTo("") != 0) {
                        //The Device has phone number register
                        //Has registered contact ?
                        if (d.contactExists(getApplicationContext())) {
                            //contact exists
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ContactoExiste), Toast.LENGTH_SHORT).show();
                        } else {
                            d.addContact(getApplicationContext());
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Nocontact), Toast.LENGTH_SHORT).show();

                    }

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                    /* If request is cancelled, the result arrays are empty.
                    Permission was granted.*/
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Storage permission is granted
                    final SharedPreferences pref = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    // Same path as a map-tab click with permission already held, except that apply
                    // writes the marker asynchronously where the click path uses commit.
                    final Intent i = new Intent(getApplicationContext(), ShowLocationActivity.class);

                    pref.edit().putString(ShowLocationActivity.PARENT_ACTIVITY, ShowLocationActivity.PARENT_DESCRICAO).apply();

                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(i);
                }
                return;
            }
        }
    }

    /**
     * Sets latitude and longitude to the cached GPS fix when GPS is on, a location permission is
     * held, a fix exists and it lies inside the bounding box. Every other case falls back to the
     * municipality centre. Only the GPS provider's last known fix is read, and no updates are
     * requested.
     */
    private void getLastLocation() {

        // get coordinates
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            Log.d("tag", "GPS Ligado");

            // The fallback applies only when both fine and coarse permission are missing; either
            // one alone lets the fix be read.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // With no location permission, the municipality centre is used.
                latitude = latitude_municipio;
                longitude = longitude_municipio;
                return;
            } else {

                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (location != null) {

                    // A fix outside the box, such as a device away from the municipality, is
                    // replaced by the centre so that distances stay local.
                    if (UtilFunctions.isInBbox(location.getLatitude(), location.getLongitude(), topLat, bottomLat, rightLng, leftLng)) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                    } else {
                        latitude = latitude_municipio;
                        longitude = longitude_municipio;

                    }
                } else {
                    latitude = latitude_municipio;
                    longitude = longitude_municipio;

                }

            }
        } else {
            latitude = latitude_municipio;
            longitude = longitude_municipio;

        }


    }

    /**
     * Refreshes the location on every resume. The first resume also computes distances, sorts the
     * entries, builds the pager, opens the requested entry and starts tracking page changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences pref = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Runs before the setup below so that the distances use the fresh location.
        getLastLocation();

        if (first_time) {
            first_time = false;

            // Nothing left to show, e.g. the last favourite was removed before the screen was
            // rebuilt: the screen closes.
            if (arrayDirectorios.isEmpty()) {
                finish();
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            last_latitude = latitude;
            last_longitude = longitude;

            //update all distances to location
            for (int j = 0; j < arrayDirectorios.size(); j++) {
                // Each entry's distancia is overwritten with its distance from the position
                // captured just above. The sort below orders entries by this value.
                arrayDirectorios.get(j).distancia = arrayDirectorios.get(j).distanceBetween(last_latitude, last_longitude);
            }
            //order by distance
            Collections.sort(arrayDirectorios, new UtilFunctions.CompararDistanciaDirs());

            // Sorting must happen before the adapter is built and before the id search, because
            // page indices are list indices after sorting.
            ViewPagerAdapterDirectorio adapter = new ViewPagerAdapterDirectorio(fragmentManager, arrayDirectorios);

            mPager.setAdapter(adapter);

            //faz aqui uma pesquisa de posição

            position = 0;
            // Linear search for the requested id. If ids repeat, the last match wins; if there is
            // no match, page 0 stays.
            for (int i = 0; i < this.arrayDirectorios.size(); i++) {
                if (key_id == arrayDirectorios.get(i).idDirectorio) {
                    position = i;
                }
            }

            mPager.setCurrentItem(position, true);

            // Keeps one page on each side of the current one alive.
            mPager.setOffscreenPageLimit(1);

            // Binds the favourite button to the entry shown first.
            actFavButton(arrayDirectorios.get(position));

            // Publishes the visible entry's id under ShowLocationActivity's key, and it is
            // rewritten on each page change.
            pref.edit().putInt(ShowLocationActivity.TAG_INT_DIR_DESC, arrayDirectorios.get(position).idDirectorio).commit();

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int arg0) {

                    // Keeps position in step with swipes so the action buttons follow the visible
                    // entry, and rebinds the favourite button to it.
                    position = arg0;
                    actFavButton(arrayDirectorios.get(arg0));

                    pref.edit().putInt(ShowLocationActivity.TAG_INT_DIR_DESC, arrayDirectorios.get(arg0).idDirectorio).commit();

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
        }


        // When the location differs from the one captured at setup, the adapter is told its data
        // changed so the pages can be rebuilt.
        if (last_latitude != latitude || last_longitude != longitude) {
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Delegates sharing to the entry on the current page.
     */
    public void clickOnShareButton(View v) {

        arrayDirectorios.get(position).Share(this);

    }

    /**
     * Saves the current entry's phone number as a contact, first asking for contacts permission
     * when needed. After a grant, onRequestPermissionsResult repeats the same phone and
     * existing-contact checks.
     */
    public void clickOnContactButton() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_CONTACTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(activity)
                        .setMessage(activity.getResources().getString(R.string.permission_explanation_contacts))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Read and write contacts are requested together under one code.
                                // Only the first result, for read, is checked later.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                        MY_PERMISSIONS_REQUEST_CONTACTS);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        MY_PERMISSIONS_REQUEST_CONTACTS);

            }

        } else {
            //permission already exists
            Directorio d = arrayDirectorios.get(position);

            if (d.telefone.compareTo("") != 0) {
                //The Device has phone number register
                //Has registered contact ?
                if (d.contactExists(getApplicationContext())) {
                    //contact exists
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ContactoExiste), Toast.LENGTH_SHORT).show();
                } else {
                    d.addContact(getApplicationContext());
                }

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.Nocontact), Toast.LENGTH_SHORT).show();

            }


        }

    }

    /**
     * Hands the current entry to its openNavigator, passing the application context.
     */
    private void clickOnRouteButton() {
        arrayDirectorios.get(position).openNavigator(getApplicationContext());
    }

    /**
     * Sets the checkbox from the database and replaces the favourite button's listener with one
     * bound to dir. It runs on the first show and on every page change, so the listener always
     * acts on the entry passed last.
     */
    private void actFavButton(final Directorio dir) {
        final DBAdapter db = new DBAdapter(getApplicationContext());
        if (db.dir_favorito(dir.idDirectorio)) {
            ((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(true);
            is_in_fav = true;
        } else {
            ((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(false);
            is_in_fav = false;
        }
        //favorites
        LinearLayout fav_button = (LinearLayout) findViewById(R.id.include3);
        fav_button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Toggles the favourite. A non-favourite is inserted with its parentSlug;
                        // a favourite has its row deleted. is_in_fav changes with it, so a second
                        // tap reverses the first.
                        if (!is_in_fav) {
                            ((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(true);

                            db.insertFavorito(dir.idDirectorio, dir.parentSlug);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.PontoAddFavoritos), Toast.LENGTH_SHORT).show();
                            is_in_fav = true;

                        } else {
                            ((CheckBox) findViewById(R.id.btnFAVORITOS)).setChecked(false);
                            db.deleteFavoritoPorObjecto(dir.idDirectorio);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.PontoDelFavoritos), Toast.LENGTH_SHORT).show();

                            is_in_fav = false;
                        }


                    }
                });

    }

    /**
     * Releases the drawables held by the app icon and the pager's view tree.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        UtilFunctions.unbindDrawables(findViewById(R.id.ivIconApp));
        UtilFunctions.unbindDrawables(mPager);

    }

}
