/*
 * Drives the map activity from the section lists, from the map tab of event and place
 * descriptions, and from the own-location button, on a guide installed from a local server. Each
 * test goes from Home to a section list, picks a row, opens the map from the next started intent,
 * then reads the markers out of the activity's overlay by reflection and taps them at their pixel
 * on the MapView. The helpers share the home activity set by installGuide and the main looper.
 * idle() runs the looper after each action so that posted clicks, intents and location updates are
 * delivered before the checks.
 */
package com.renrenia.showlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bririnix.caminha.R;
import com.bririnix.newpack.StubServer;
import com.renrenia.activities.AgendaFragmentActivity;
import com.renrenia.activities.CustomizedListViewsFrag;
import com.renrenia.activities.DirectorioFragmentActivity;
import com.renrenia.activities.HomeActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map (ShowLocationActivity on the mapsforge stand-in) from the lists and the descriptions. */
@RunWith(RobolectricTestRunner.class)
public class ShowLocationActivityTest {

	/**
	 * Application-wide objects shared by the tests: prefs is the file whose TAG_INT_DIR_DESC value
	 * is read after a description opens, and the shadow of locationManager switches GPS and feeds
	 * fixes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("preferences", 0);
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private HomeActivity home;

	@Test
	public void job7MarkersPagerAndDescriptionsFromEveryList() throws Exception {
		try (StubServer server = new StubServer()) {
			installGuide();
			// GPS on, the location permission not given (the app never asks for it): the map still fills
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// Go Eat, All: the map tab asks for the storage permission, the user grants it
			CustomizedListViewsFrag eat = section(R.id.llbtnGOEAT);
			row(eat, "All");
			eat.findViewById(R.id.rlListtab_map).performClick();
			// The map tab asks for storage with request code 103 instead of opening. The test
			// grants both permissions and hands the result to the list itself, after which the map
			// intent is started.
			assertEquals(103, shadowOf(eat).getLastRequestedPermission().requestCode);
			shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			eat.onRequestPermissionsResult(103, shadowOf(eat).getLastRequestedPermission().requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
			ShowLocationActivity map = next(ShowLocationActivity.class, eat);
			// Three markers: the middle one joins two places, and the others hold one each.
			assertMap(map, "Go Eat", R.id.llbtnGOEAT, 1, 2, 1);

			// the marker of places 202 and 203 (same coordinates): a page each, distances from the centre
			OverlayItem cluster = markers(map).get(1);
			tap(map, cluster);
			ViewPager pager = (ViewPager) map.findViewById(R.id.mappager);
			assertEquals(View.VISIBLE, pager.getVisibility());
			assertEquals(Arrays.asList("Café Central 0.08 Km", "Tasca do Largo 0.08 Km"), pages(pager));

			// a page opens its description
			pager.setCurrentItem(1);
			idle();
			// The second child opens the second place of the marker, and its id, 203, is recorded
			// in the preferences.
			pager.getChildAt(1).performClick();
			DirectorioFragmentActivity place = next(DirectorioFragmentActivity.class, map);
			assertEquals(203, prefs.getInt(ShowLocationActivity.TAG_INT_DIR_DESC, 0));

			// the selected marker hides the pager
			tap(map, cluster);
			assertEquals(View.GONE, pager.getVisibility());

			// the description's map tab: that place selected, pager on it, centred at zoom 15
			place.findViewById(R.id.include3).performClick();
			// Opened from a description, the map keeps the list's header but hides the section
			// bar, and its pager starts on the described place's page, index 1.
			ShowLocationActivity selected = openMap(place);
			assertEquals(View.GONE, selected.findViewById(R.id.includeGomenubarMap).getVisibility());
			assertEquals("Go Eat", header(selected));
			ViewPager selectedPager = (ViewPager) selected.findViewById(R.id.mappager);
			assertEquals(View.VISIBLE, selectedPager.getVisibility());
			assertEquals(1, selectedPager.getCurrentItem());
			assertCentredAtZoom15(selected, cluster.getPoint());

			// the list tab goes back
			selected.findViewById(R.id.rlListtab_layout).performClick();
			assertTrue(selected.isFinishing());

			// Go Eat, Favourites and a child category
			eat.getSupportFragmentManager().popBackStackImmediate();
			row(eat, "Favourites");
			map = openMap(eat);
			assertMap(map, "Go Eat", R.id.llbtnGOEAT, 1);
			// Only place 203 is a favourite, alone on its marker.
			assertEquals(Arrays.asList(203), ids(markers(map).get(0)));
			eat.getSupportFragmentManager().popBackStackImmediate();
			row(eat, "Restaurants");
			// The child category becomes the header while the Go Eat button stays selected.
			assertMap(openMap(eat), "Restaurants", R.id.llbtnGOEAT, 1, 1, 1);

			// Go Fun opens on All: events 103/104 and 106/102 share places
			CustomizedListViewsFrag fun = section(R.id.llbtnGOFUN);
			map = openMap(fun);
			// Go Fun needs no row: the header is All, with four markers holding two, two, one and
			// one events.
			assertMap(map, "All", R.id.llbtnGOFUN, 2, 2, 1, 1);
			tap(map, markers(map).get(1));
			pager = (ViewPager) map.findViewById(R.id.mappager);
			// Event pages give only the title; their distance view is not visible.
			assertEquals(Arrays.asList("Minho River Regatta", "Jazz Nights by the River"), pages(pager));
			pager.getChildAt(0).performClick();
			AgendaFragmentActivity event = next(AgendaFragmentActivity.class, map);
			ViewPager eventPager = (ViewPager) event.findViewById(R.id.pagerDescricao);
			// The event description pager holds six pages, and the preference records 106 for the
			// first page of this marker.
			assertEquals(6, eventPager.getAdapter().getCount());
			assertEquals(106, prefs.getInt(ShowLocationActivity.TAG_INT_DIR_DESC, 0));
			event.findViewById(R.id.include3).performClick();
			selected = openMap(event);
			assertEquals(View.VISIBLE, selected.findViewById(R.id.mappager).getVisibility());
			// markers(map) still reads the first map's overlay, so the new map's centre is
			// compared with that shared marker's point.
			assertCentredAtZoom15(selected, markers(map).get(1).getPoint());

			// Favourites: the favourite's page opens its description
			ViewPager agendaPages = (ViewPager) fun.findViewById(R.id.pagerAgendas);
			// pagerAgendas selects the list's category: page 0 gives Favourites here and page 2
			// gives Concerts further down.
			agendaPages.setCurrentItem(0);
			idle();
			map = openMap(fun);
			assertMap(map, "Favourites", R.id.llbtnGOFUN, 1);
			tap(map, markers(map).get(0));
			((ViewPager) map.findViewById(R.id.mappager)).getChildAt(0).performClick();
			event = next(AgendaFragmentActivity.class, map);
			// Opened from Favourites, the description pager holds only the one favourite.
			assertEquals(1, ((ViewPager) event.findViewById(R.id.pagerDescricao)).getAdapter().getCount());

			// a category: Concerts holds 101, 102 and 104
			agendaPages.setCurrentItem(2);
			idle();
			// 103 and 106 are not in Concerts, so none of 101, 102 and 104 shares a marker, which
			// gives three markers of one.
			assertMap(openMap(fun), "Concerts", R.id.llbtnGOFUN, 1, 1, 1);
		}
	}

	@Test
	public void clusteringJoinsSamePlacesAndTheNearestMarkerWithinReach() throws Exception {
		try (StubServer server = new StubServer()) {
			// Go Out: 208 at P; 209 10 m from P; 210 22 m from P; 211 12 m from P and 10 m from 210
			Path file = server.data.resolve("directorio.json");
			String data = new String(Files.readAllBytes(file), "UTF-8");
			// Each pair is a latitude as written in the file and its new value. The whole key and
			// value are replaced as text, so the file's spacing must match. A degree of latitude
			// is about 111 km, so 0.00009 degrees is about 10 m, 0.00020 is about 22 m and 0.00011
			// is about 12 m.
			String[][] moves = { { "41.8747", "41.89000" }, { "41.8753", "41.89009" }, { "41.8450", "41.89020" }, { "41.8700", "41.89011" } };
			for (String[] move : moves) {
				data = data.replace("\"lat\": \"" + move[0] + "\"", "\"lat\": \"" + move[1] + "\"");
			}
			// The four matching longitudes become -8.83, so the places lie on one meridian and
			// their distances come from latitude alone.
			data = data.replaceAll("\"lon\": \"-8\\.8(370|385|700|550)\"", "\"lon\": \"-8.83\"");
			Files.write(file, data.getBytes("UTF-8"));
			installGuide();
			// With storage already granted, the map tab opens the map without asking.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

			CustomizedListViewsFrag out = section(R.id.llbtnGOOUT);
			row(out, "All");
			ShowLocationActivity map = openMap(out);
			List<OverlayItem> markers = markers(map);
			assertEquals(2, markers.size());
			// 211 lies 2 m from 209 yet is expected to join 210, 10 m away. 210, at 22 m from P,
			// is not joined to the marker of 208 and 209.
			assertEquals(Arrays.asList(208, 209), ids(markers.get(0)));
			assertEquals(Arrays.asList(210, 211), ids(markers.get(1)));
			// a joined marker takes the drawable for several items
			assertSame(field(map, ShowLocationActivity.class, "multipleDrawable"), field(markers.get(0), OverlayItem.class, "marker"));
			assertSame(field(map, ShowLocationActivity.class, "multipleDrawable"), field(markers.get(1), OverlayItem.class, "marker"));
		}
	}

	@Test
	public void centreOnMeFollowsOnlyAFixInsideTheMap() throws Exception {
		try (StubServer server = new StubServer()) {
			installGuide();
			// Storage and fine location are both granted up front, and GPS starts off.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			CustomizedListViewsFrag eat = section(R.id.llbtnGOEAT);
			row(eat, "All");
			eat.findViewById(R.id.rlListtab_map).performClick();
			idle();
			// The controller is kept so that the map can later be paused and resumed, as on a
			// return from the settings screen.
			ActivityController<ShowLocationActivity> controller = Robolectric.buildActivity(ShowLocationActivity.class, shadowOf(eat).getNextStartedActivity()).setup();
			ShowLocationActivity map = controller.get();
			View centreOnMe = map.findViewById(R.id.btn_center_location);

			// GPS off: the settings dialog
			centreOnMe.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dialogMessageGPS), shadowOf(dialog).getMessage().toString());
			// The positive button is expected to start the location settings screen.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

			// back from the settings with GPS on, no fix yet
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			controller.pause().resume();
			idle();
			// With GPS on but no fix yet, the button shows the sinalGPS message.
			assertEquals(app.getString(R.string.sinalGPS), tapAndRead(centreOnMe));

			// a fix outside the map: no own-position marker
			fix(42.5, -8.5);
			assertNull(ownPosition(map));
			assertEquals(app.getString(R.string.foraLimitesMapa), tapAndRead(centreOnMe));

			// a fix inside: the marker, distances from it, and the button follows it
			fix(41.88, -8.83);
			assertNotNull(ownPosition(map));
			tap(map, markers(map).get(1));
			// With an own position, the page distance is measured from the fix, 0.87 Km here.
			assertEquals("Café Central 0.87 Km", pages((ViewPager) map.findViewById(R.id.mappager)).get(0));
			centreOnMe.performClick();
			assertTrue(centreOnMe.isSelected());
			assertCentredAtZoom15(map, new GeoPoint(41.88, -8.83));
			fix(41.885, -8.825);
			assertCentredAtZoom15(map, new GeoPoint(41.885, -8.825));
			assertEquals(41.885, ownPosition(map).getPoint().getLatitude(), 0);

			// leaving the map drops the marker and the follow mode
			fix(42.5, -8.5);
			assertNull(ownPosition(map));
			assertFalse(centreOnMe.isSelected());

			// from the list with a fix inside, the map starts following it; a tap stops following
			fix(41.88, -8.83);
			map.findViewById(R.id.rlListtab_layout).performClick();
			assertTrue(map.isFinishing());
			// The new map starts with the button selected because a fix inside the map is already
			// known.
			map = openMap(eat);
			centreOnMe = map.findViewById(R.id.btn_center_location);
			assertTrue(centreOnMe.isSelected());
			assertNotNull(ownPosition(map));
			centreOnMe.performClick();
			assertFalse(centreOnMe.isSelected());
		}
	}

	// the guide installed, with the map box the first start stores (NewSplash.setBBoxCoordinates), and Home
	private void installGuide() {
		assertEquals("OK", StubServer.install(app, "en"));
		// commit() writes synchronously, so the box is stored before HomeActivity is built.
		prefs.edit().putString("topLat", app.getString(R.string.map_norte)).putString("bottomLat", app.getString(R.string.map_sul))
				.putString("rightLng", app.getString(R.string.map_este)).putString("leftLng", app.getString(R.string.map_oeste)).commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private CustomizedListViewsFrag section(int button) {
		home.findViewById(button).performClick();
		return next(CustomizedListViewsFrag.class, home);
	}

	private static void row(CustomizedListViewsFrag list, String text) {
		idle();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Only laid-out children are searched, and the child index is passed as the position. The
		// row must therefore be on screen in an unscrolled list, and a missing row fails the test.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (hasText(rows.getChildAt(i), text)) {
				rows.performItemClick(rows.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string exactly.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static ShowLocationActivity openMap(Activity from) {
		from.findViewById(R.id.rlListtab_map).performClick();
		return next(ShowLocationActivity.class, from);
	}

	private static <T extends Activity> T next(Class<T> type, Activity from) {
		// Lets a click's posted work start the intent. The earliest unread started intent is then
		// taken, its class is checked, and the activity is built from it through setup before the
		// looper runs again.
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static String header(ShowLocationActivity map) {
		return ((TextView) map.findViewById(R.id.tvCabecalho)).getText().toString();
	}

	// header, section bar with the list's section selected, and the items per marker
	private static void assertMap(ShowLocationActivity map, String header, int section, Integer... itemsPerMarker) {
		assertEquals(header, header(map));
		assertEquals(View.VISIBLE, map.findViewById(R.id.includeGomenubarMap).getVisibility());
		assertTrue(map.findViewById(section).isSelected());
		List<Integer> sizes = new ArrayList<Integer>();
		for (OverlayItem marker : markers(map)) {
			// Place markers are MyOverlayItem, and any other item is cast to MyOverlayItemAgenda,
			// so a marker of neither class fails with ClassCastException.
			sizes.add(marker instanceof MyOverlayItem ? ((MyOverlayItem) marker).getArrayDirectorios().size()
					: ((MyOverlayItemAgenda) marker).getArrayAgendas().size());
		}
		assertEquals(Arrays.asList(itemsPerMarker), sizes);
	}

	private static void assertCentredAtZoom15(ShowLocationActivity map, GeoPoint centre) {
		MapView mapView = (MapView) map.findViewById(R.id.mapView1);
		Point p = mapView.toPixels(centre, null);
		// The centre pixel matches only when the map is centred on this point. The next check pins
		// the zoom: 256 * 32768 / 360 is about 23301.7 pixels a degree, so 0.01 degrees is 233.02
		// pixels, rounded to 233 whether the width is odd or even. Zoom 14 would give about 117,
		// and zoom 16 would give 466.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), p);
		// at zoom 15 a degree is 256 * 2^15 / 360 pixels
		assertEquals(p.x + 233, mapView.toPixels(new GeoPoint(centre.getLatitude(), centre.getLongitude() + 0.01), null).x);
	}

	@SuppressWarnings("unchecked")
	private static List<OverlayItem> markers(ShowLocationActivity map) {
		// The list object itself is returned, not a copy. getDeclaredField looks only at the
		// overlay's own class, so that class must declare mapOverlays.
		Object overlay = field(map, ShowLocationActivity.class, "itemizedOverlay");
		return (List<OverlayItem>) field(overlay, overlay.getClass(), "mapOverlays");
	}

	private static Object field(Object object, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			// A missing field or a failed access becomes an unchecked exception and fails the
			// test.
			throw new RuntimeException(e);
		}
	}

	private static OverlayItem ownPosition(ShowLocationActivity map) {
		for (OverlayItem item : markers(map)) {
			// The own-position item is found by its title; the method returns null when no such
			// item is on the map.
			if ("myloc_name".equals(item.getTitle())) {
				return item;
			}
		}
		return null;
	}

	// a touch on the MapView a little above the marker's point (the marker stands on it)
	private static void tap(ShowLocationActivity map, OverlayItem marker) {
		MapView mapView = (MapView) map.findViewById(R.id.mapView1);
		Point p = mapView.toPixels(marker.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same pixel, 50 ms apart, stay within the touch slop. MapView
		// therefore turns the up into a tap at that point and offers it to its overlays from top
		// to bottom.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		idle();
	}

	private static List<String> pages(ViewPager pager) {
		idle();
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each attached pager child gives its name, followed by its distance only when the
			// distance view is visible.
			TextView distance = (TextView) pager.getChildAt(i).findViewById(R.id.tvDistPointSelected);
			pages.add(((TextView) pager.getChildAt(i).findViewById(R.id.tvPointSelected)).getText()
					+ (distance.getVisibility() == View.VISIBLE ? " " + distance.getText() : ""));
		}
		return pages;
	}

	private static List<Integer> ids(OverlayItem marker) {
		List<Integer> ids = new ArrayList<Integer>();
		// The cast holds only for place markers; an event marker would fail here.
		for (com.renrenia.objects.Directorio place : ((MyOverlayItem) marker).getArrayDirectorios()) {
			ids.add(place.idDirectorio);
		}
		return ids;
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// After the shadow reports the fix, idle() runs any work the update posted to the main
		// thread.
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private static String tapAndRead(View button) {
		button.performClick();
		// Reads the latest dialog, which is the one this click showed only if the click showed
		// one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper that are due at the current time.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
