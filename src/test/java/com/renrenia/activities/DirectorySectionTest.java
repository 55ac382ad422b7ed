/*
 * Drives the directory sections end to end under Robolectric, as a user would. Each test starts a
 * StubServer, installs its data with StubServer.install, places the device with at(), then opens a
 * section from Home and walks through its category list, its place list and the paged place
 * description. The helpers form one chain: section() builds Home and the list screen, click() and
 * open() pick rows and build the next activity from the started intent, and rows(), texts() and
 * page() read what is on screen. The assertions compare exact strings, so list order, distances
 * and counts follow the server's data and the fix.
 */
package com.renrenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.bririnix.caminha.R;
import com.bririnix.newpack.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The directory sections Go Eat, Go Sleep and Go Out, from Home to a place's actions. */
@RunWith(RobolectricTestRunner.class)
public class DirectorySectionTest {

	/**
	 * Shared by every helper; Robolectric builds a new application for each test, so preferences,
	 * permissions and started intents do not carry over, unlike static fields.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test; the box edges are read from the app's own resources, so the tests
	 * follow whatever bounds the app ships.
	 */
	@Before
	public void mapBox() {
		// What the splash stores before the first install (NewSplash.setBBoxCoordinates).
		app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
				.putString("topLat", app.getString(R.string.map_norte)).putString("bottomLat", app.getString(R.string.map_sul))
				.putString("rightLng", app.getString(R.string.map_este)).putString("leftLng", app.getString(R.string.map_oeste))
				.commit();
		// Registers ContactsStub under the contacts authority, so contact lookups made by the app
		// reach its numbers list.
		Robolectric.buildContentProvider(ContactsStub.class).create(ContactsContract.AUTHORITY);
	}

	/** The device's contacts, as far as a phone lookup sees them: the numbers in {@link #numbers}. */
	public static class ContactsStub extends ContentProvider {
		/**
		 * Static, so it is shared by every provider instance and outlives a test;
		 * addContactBranches fills it and empties it in its finally block.
		 */
		static final List<String> numbers = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a URI whose last segment equals a stored number gets a row; any other query
			// returns an empty cursor with the caller's projection. The row has three values, so
			// addRow throws unless the projection names exactly three columns.
			MatrixCursor c = new MatrixCursor(projection);
			if (numbers.contains(uri.getLastPathSegment())) {
				c.addRow(new Object[] { 1, uri.getLastPathSegment(), "Known" });
			}
			return c;
		}

		/**
		 * Reports the provider as ready; the write operations below do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * One long path through Go Eat: categories, All, a place's page and its four actions,
	 * favourites added and removed, then the headers and icons of Go Sleep and Go Out.
	 */
	@Test
	public void fromHomeThroughCategoriesPlacesAndActions() throws Exception {
		try (StubServer server = new StubServer()) {
			StubServer.install(app, "en");
			at(41.8760, -8.8390);

			CustomizedListViewsFrag eat = section(R.id.llbtnGOEAT);
			// Each row joins name and count with a space: the Favourites row first, then All with
			// the total, then each category.
			assertEquals(Arrays.asList("Favourites 0", "All 4", "Cafés and Pastry Shops 2", "Restaurants 3"),
					rows(eat, R.id.tvdirectorioCategoria, R.id.tvCountChilds));
			// Row 1 is All; its places replace the categories in the same list frame, and the
			// header changes to match.
			click(eat, 1);
			assertEquals("All", header(eat));
			// Places are listed nearest first, measured from the simulated fix.
			assertEquals(Arrays.asList("Restaurante O Pescador 0.05 Km", "Café Central 0.11 Km", "Tasca do Largo 0.11 Km",
					"Pastelaria Doce Minho 0.28 Km"), rows(eat, R.id.tvDirName, R.id.tvDistanceDir));

			// Opening row 1 starts the description on that place, so the indicator reads 2/4: a
			// one-based position over the number of places.
			DirectorioFragmentActivity place = open(eat, 1);
			assertEquals("Go Eat", header(place));
			assertEquals(Arrays.asList("Café Central", "0.11 Km", "2/4", "Café with a terrace in the town centre.",
					"Largo do Terreiro 3, 4910-112 Caminha", "+351 258 000 102"), texts(page(place),
					R.id.tvDirectorioTitle, R.id.tvDistanciaDir, R.id.tvIndicadorTotal, R.id.tvContentDirectorio,
					R.id.tvMoradaDirectorio, R.id.tvTelefoneDirectorio));
			// The phone number is a link whose URL uses the tel: scheme, so tapping it dials.
			assertTrue(((TextView) page(place).findViewById(R.id.tvTelefoneDirectorio)).getUrls()[0].getURL().startsWith("tel:"));
			// The icon is identified by the drawable resource it was created from, not by
			// comparing images.
			assertEquals(R.drawable.icone_restauracao_branco, icon(place));

			// Swipe to the first place: the actions follow it.
			((ViewPager) place.findViewById(R.id.pagerDescricao1)).setCurrentItem(0);
			// After the swipe the indicator follows the page, and the actions below act on
			// Restaurante O Pescador rather than on the place that was opened.
			assertEquals("1/4", texts(page(place), R.id.tvIndicadorTotal).get(0));
			// The route action starts an intent whose data carries this place's coordinates as the
			// destination.
			place.findViewById(R.id.include1).performClick();
			assertEquals("http://maps.google.com/maps?&daddr=41.8758,-8.8395", shadowOf(app).getNextStartedActivity().getDataString());
			place.findViewById(R.id.include4).performClick();
			// Sharing goes through a chooser; the place name is the subject of the wrapped intent.
			Intent chooser = shadowOf(place).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals("Restaurante O Pescador", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

			// Adding a contact first requests the contact permissions; the second entry in the
			// request is WRITE_CONTACTS.
			place.findViewById(R.id.include2).performClick();
			assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(place).getLastRequestedPermission().requestedPermissions[1]);
			// Granted before the callback, so any permission check the callback makes also passes.
			shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			place.onRequestPermissionsResult(shadowOf(place).getLastRequestedPermission().requestCode,
					new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS },
					new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
			// ContactsStub holds no numbers yet, so the lookup finds nothing and an insert intent
			// carries the place's name and e-mail.
			Intent contact = shadowOf(app).getNextStartedActivity();
			assertEquals("Restaurante O Pescador", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
			assertEquals("geral@opescador.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

			// The favourite button ticks the checkbox and shows the added toast.
			place.findViewById(R.id.include3).performClick();
			assertTrue(((CheckBox) place.findViewById(R.id.btnFAVORITOS)).isChecked());
			assertEquals(app.getString(R.string.PontoAddFavoritos), ShadowToast.getTextOfLatestToast());

			// Back to the categories: the Favourites count is now 1, so the favourite is stored,
			// not only ticked.
			eat.onBackPressed();
			assertEquals("Favourites 1", rows(eat, R.id.tvdirectorioCategoria, R.id.tvCountChilds).get(0));
			click(eat, 0);
			assertEquals(Arrays.asList("Restaurante O Pescador"), rows(eat, R.id.tvDirName));
			// The Favourites list holds one place, so its description reads 1/1.
			DirectorioFragmentActivity fav = open(eat, 0);
			assertEquals("1/1", texts(page(fav), R.id.tvIndicadorTotal).get(0));
			assertTrue(((CheckBox) fav.findViewById(R.id.btnFAVORITOS)).isChecked());
			// Pressing again removes the favourite and shows the removal toast.
			fav.findViewById(R.id.include3).performClick();
			assertEquals(app.getString(R.string.PontoDelFavoritos), ShadowToast.getTextOfLatestToast());
			// Rebuilt (as after a rotation) with no favourite left, the description closes.
			assertTrue(Robolectric.buildActivity(DirectorioFragmentActivity.class, fav.getIntent()).setup().get().isFinishing());
			// The Favourites count drops back to 0.
			eat.onBackPressed();
			assertEquals("Favourites 0", rows(eat, R.id.tvdirectorioCategoria, R.id.tvCountChilds).get(0));

			// The other two sections: their categories, a child category's places, header and icon.
			CustomizedListViewsFrag sleep = section(R.id.llbtnGOSLEEP);
			// Only categories that have places are counted here; row 3 is Hotels.
			assertEquals(Arrays.asList("Favourites 0", "All 3", "Campsites 1", "Hotels 1", "Rural Tourism 1"),
					rows(sleep, R.id.tvdirectorioCategoria, R.id.tvCountChilds));
			// Rows are Favourites, All, Campsites, Hotels, so index 3 opens Hotels and its one
			// place.
			click(sleep, 3);
			assertEquals(Arrays.asList("Hotel Vista do Rio"), rows(sleep, R.id.tvDirName));
			DirectorioFragmentActivity hotel = open(sleep, 0);
			// Header text and icon depend on the section the description was opened from.
			assertEquals("Go Sleep", header(hotel));
			assertEquals(R.drawable.icon_gosleep_branco, icon(hotel));

			CustomizedListViewsFrag out = section(R.id.llbtnGOOUT);
			assertEquals(Arrays.asList("Favourites 0", "All 4", "Beaches 1", "Monuments 2", "Trails 1"),
					rows(out, R.id.tvdirectorioCategoria, R.id.tvCountChilds));
			// Index 3 is Monuments, with two places.
			click(out, 3);
			assertEquals(Arrays.asList("Clock Tower", "Mother Church"), rows(out, R.id.tvDirName));
			DirectorioFragmentActivity tower = open(out, 0);
			assertEquals("Go Out", header(tower));
			assertEquals(R.drawable.icon_goout_branco, icon(tower));
		}
	}

	/**
	 * The fix counts only while it lies inside the box; outside it, with GPS off, or without the
	 * location permission, distances are measured from the municipality centre.
	 */
	@Test
	public void placesAreSortedFromTheFixInsideTheBoxElseFromTheMunicipalityCentre() throws Exception {
		try (StubServer server = new StubServer()) {
			StubServer.install(app, "en");
			// Inside the box the campsite is nearest, at 0.14 km from the fix.
			at(41.8470, -8.8650); // near the campsite, inside the box
			assertEquals(Arrays.asList("Parque de Campismo do Pinhal 0.14 Km", "Hotel Vista do Rio 4.23 Km", "Casa da Quinta Velha 6.24 Km"),
					sleepAll());
			// Outside the box the hotel becomes nearest at 0.47 km, so the order changes as well
			// as the numbers.
			at(41.8890, -8.7400); // east of the box: the centre counts
			List<String> fromCentre = Arrays.asList("Hotel Vista do Rio 0.47 Km", "Casa da Quinta Velha 2.53 Km", "Parque de Campismo do Pinhal 3.81 Km");
			assertEquals(fromCentre, sleepAll());
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			// A fix was already simulated, yet with GPS off the result still matches the centre
			// list.
			assertEquals(fromCentre, sleepAll());
			// GPS on without the location permission: the centre as well
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			// Revoked after at() granted it, so only the missing permission differs from the case
			// above.
			shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			assertEquals(fromCentre, sleepAll());
		}
	}

	/** Go Sleep > All: the rows, checked against the first place's page (same distance, "1/3"). */
	private List<String> sleepAll() {
		// A new Home and list screen on each call, so every reading reflects the current location
		// state.
		CustomizedListViewsFrag sleep = section(R.id.llbtnGOSLEEP);
		click(sleep, 1);
		List<String> rows = rows(sleep, R.id.tvDirName, R.id.tvDistanceDir);
		DirectorioFragmentActivity first = open(sleep, 0);
		// Title, distance and "1/3" on the first page must equal the first row plus " 1/3": the
		// list and the description must compute the same distance.
		assertEquals(rows.get(0) + " 1/3", String.join(" ", texts(page(first), R.id.tvDirectorioTitle, R.id.tvDistanciaDir, R.id.tvIndicadorTotal)));
		return rows;
	}

	/**
	 * Rewrites directorio.json before install so that one website is a bare scheme; the page must
	 * hide it like an absent one, and hide a missing phone too.
	 */
	@Test
	public void emptyPhoneAndEmptyWebsiteAreHidden() throws Exception {
		try (StubServer server = new StubServer()) {
			Path file = server.data.resolve("directorio.json");
			// Only the text changes; the file is read and written back as UTF-8 so the accented
			// names survive.
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
					.replace("\"http://opescador.example\"", "\"http://\"").getBytes(StandardCharsets.UTF_8));
			StubServer.install(app, "en");
			CustomizedListViewsFrag eat = section(R.id.llbtnGOEAT);
			click(eat, 1);
			DirectorioFragmentActivity place = open(eat, 0);
			List<String> shown = new ArrayList<>();
			for (int i = 1; i < 4; i++) { // Café Central (page 0) would repeat Pastelaria Doce Minho
				((ViewPager) place.findViewById(R.id.pagerDescricao1)).setCurrentItem(i);
				View p = page(place);
				shown.add(texts(p, R.id.tvDirectorioTitle).get(0) + " | " + visible(p, R.id.ivphoneDir, R.id.tvTelefoneDirectorio)
						+ " | " + visible(p, R.id.ivwebsiteDir, R.id.tvWebSiteDirectorio));
			}
			// Sorted so the assertion does not depend on page order.
			Collections.sort(shown);
			assertEquals(Arrays.asList("Pastelaria Doce Minho | +351 258 000 104 | -",
					"Restaurante O Pescador | +351 258 000 101 | -",
					"Tasca do Largo | - | http://tascadolargo.example"), shown);
		}
	}

	/** The text when icon and text show, "-" when both are hidden. */
	private static String visible(View page, int icon, int text) {
		// Icon and text must be shown or hidden together; a mismatch fails here.
		boolean iconShown = page.findViewById(icon).getVisibility() == View.VISIBLE;
		assertEquals(iconShown, page.findViewById(text).getVisibility() == View.VISIBLE);
		return iconShown ? texts(page, text).get(0) : "-";
	}

	/**
	 * Covers refusal, a number already in the contacts, a place without a phone, a new number, and
	 * a device with no contacts provider.
	 */
	@Test
	public void addContactBranches() throws Exception {
		try (StubServer server = new StubServer()) {
			StubServer.install(app, "en");
			CustomizedListViewsFrag eat = section(R.id.llbtnGOEAT);
			click(eat, 1);
			DirectorioFragmentActivity place = open(eat, 0);
			ViewPager pager = place.findViewById(R.id.pagerDescricao1);

			// Asked and refused: nothing happens.
			place.findViewById(R.id.include2).performClick();
			// Drops intents left from earlier steps, so the null check below sees only what the
			// refusal started.
			shadowOf(app).clearNextStartedActivities();
			place.onRequestPermissionsResult(shadowOf(place).getLastRequestedPermission().requestCode,
					new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS },
					new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
			// A refusal starts nothing and shows no toast.
			assertEquals(null, shadowOf(app).getNextStartedActivity());
			assertEquals(null, ShadowToast.getTextOfLatestToast());

			shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			// Café Central's number is now known to the stub, so its lookup returns a row.
			ContactsStub.numbers.add("+351 258 000 102");
			List<String> results = new ArrayList<>();
			for (int i = 0; i < 3; i++) { // from the centre: Café Central, Tasca do Largo, Pastelaria Doce Minho
				pager.setCurrentItem(i);
				// Reset so that a toast from an earlier page is not read as this page's result.
				ShadowToast.reset();
				place.findViewById(R.id.include2).performClick();
				Intent insert = shadowOf(app).getNextStartedActivity();
				// A started intent is reported by its action and phone; otherwise the latest toast
				// is the result.
				results.add(texts(page(place), R.id.tvDirectorioTitle).get(0) + ": "
						+ (insert != null ? insert.getAction() + " " + insert.getStringExtra(ContactsContract.Intents.Insert.PHONE)
								: ShadowToast.getTextOfLatestToast()));
			}
			// Sorted so the result does not depend on which place sits on which page.
			Collections.sort(results);
			assertEquals(Arrays.asList("Café Central: " + app.getString(R.string.ContactoExiste),
					"Pastelaria Doce Minho: " + ContactsContract.Intents.Insert.ACTION + " +351 258 000 104",
					"Tasca do Largo: " + app.getString(R.string.Nocontact)), results);

			// A device without a contacts provider: the contact is added.
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
			// With the provider unregistered the lookup cannot find the number, and the insert
			// intent is still started.
			place.findViewById(R.id.include2).performClick();
			assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(app).getNextStartedActivity().getAction());
		} finally {
			// The list is static, so it must be emptied even when an assertion fails.
			ContactsStub.numbers.clear();
		}
	}

	// ---- helpers: the screens as a user sees them ----

	private void at(double lat, double lon) {
		// Grants the permission, enables GPS and then simulates the fix; the order gives the app a
		// provider that is on and a location it may read.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * A new Home for each call; the list screen is built from the intent Home starts on the click.
	 */
	private CustomizedListViewsFrag section(int button) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		return Robolectric.buildActivity(CustomizedListViewsFrag.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static ListFragment shown(FragmentActivity screen) {
		// Runs pending main-thread work so fragment transactions are committed before the frame is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame_Listas);
	}

	/**
	 * Builds a new row view from the adapter with no view to reuse, so it does not depend on what
	 * the ListView has laid out.
	 */
	private static View row(FragmentActivity screen, int i) {
		ListView list = shown(screen).getListView();
		return list.getAdapter().getView(i, null, list);
	}

	private static List<String> rows(FragmentActivity screen, int... ids) {
		List<String> out = new ArrayList<>();
		// The count is read again on each pass.
		for (int i = 0; i < shown(screen).getListAdapter().getCount(); i++) {
			out.add(String.join(" ", texts(row(screen, i), ids)));
		}
		return out;
	}

	private static List<String> texts(View v, int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) {
			out.add(((TextView) v.findViewById(id)).getText().toString());
		}
		return out;
	}

	private static void click(FragmentActivity screen, int i) {
		// Clicks with the row view, using i as both position and id, then lets the resulting
		// fragment change or start run.
		shown(screen).getListView().performItemClick(row(screen, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DirectorioFragmentActivity open(FragmentActivity screen, int i) {
		click(screen, i);
		// getNextStartedActivity consumes the intent, so each click can be opened only once.
		return Robolectric.buildActivity(DirectorioFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	private static String header(FragmentActivity screen) {
		return ((TextView) screen.findViewById(R.id.tvCabecalho)).getText().toString();
	}

	/** The view of the page the pager shows. */
	private static View page(DirectorioFragmentActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		// The pager's item is zero-based while each page's current_position argument is one-based,
		// hence the +1; no match throws.
		int current = ((ViewPager) screen.findViewById(R.id.pagerDescricao1)).getCurrentItem();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof ActivityDirectorio && f.getArguments().getInt("current_position") == current + 1) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + current);
	}

	private static int icon(DirectorioFragmentActivity screen) {
		// Reads the section icon on the page now shown.
		return shadowOf(((ImageView) page(screen).findViewById(R.id.imgViewgoEatDir)).getDrawable()).getCreatedFromResId();
	}
}
