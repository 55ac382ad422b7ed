/*
 * Drives the agenda section from Home through its list pages, row popup, description pager,
 * favourites and calendar action. The data comes from a stub server install or from rows added
 * straight to the database. openGoFun clicks the Home button and builds the list activity from the
 * intent Home started. list finds the page whose childCat argument matches and lays out its
 * ListView at a fixed size so rows exist as children. longPress sends a touch pair long enough to
 * raise the popup. FakeCalendar is registered under the calendar authority before each test and
 * answers from a static list of titles, so a test decides whether an event already exists.
 */
package com.renrenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bririnix.caminha.R;
import com.bririnix.newpack.StubServer;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Agenda;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The agenda section (Go Fun) from Home, over the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class AgendaSectionTest {

	/**
	 * The application whose shadow records started activities and popup windows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can pause and resume the list activity, which makes it reload.
	 */
	private ActivityController<CustomizedListViewsFrag> goFun;
	/** An event's start, in seconds, a year from the day the tests run. */
	private static final int COMING = (int) (System.currentTimeMillis() / 1000) + 365 * 86400;

	/** The device's calendar: the events' titles it holds. */
	public static class FakeCalendar extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates and the tests share one list;
		 * cleared before each test.
		 */
		static final List<String> titles = new ArrayList<>();
		public boolean onCreate() { return true; }
		/**
		 * Returns one row when the first selection argument is a stored title and none otherwise;
		 * the selection itself is ignored, so args must hold at least one element.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			if (titles.contains(args[0]))
				c.addRow(new Object[] { args[0], "", 0, 0, "" });
			return c;
		}
		/**
		 * The remaining methods return null or zero and store nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void calendar() {
		// Titles left from an earlier test would make events look already present.
		FakeCalendar.titles.clear();
		Robolectric.setupContentProvider(FakeCalendar.class, "com.android.calendar");
	}

	@Test
	public void goFunListsTheEventsAndOpensOne() throws Exception {
		try (StubServer server = new StubServer()) {
			// The install status is not checked here.
			StubServer.install(app, "en");
			CustomizedListViewsFrag screen = openGoFun();
			ViewPager pager = agendas(screen).getView().findViewById(R.id.pagerAgendas);
			assertEquals(5, pager.getAdapter().getCount()); // Favourites, All, Concerts, Exhibitions, Sport
			// The screen opens on the All page.
			assertEquals("All", text(screen, R.id.tvCabecalho));

			ListView all = list(screen, "All");
			// Six events, all moved to NEXT_YEAR by StubServer so none has ended.
			assertEquals(6, all.getAdapter().getCount());
			// Row children exist only because list() measured and laid the list out.
			View row = all.getChildAt(0);
			assertEquals("Photography Exhibition: The River and the Sea|03.MAY." + StubServer.NEXT_YEAR + " > 30.JUN." + StubServer.NEXT_YEAR + "|10:00 > 18:00|Town Museum",
					text(row, R.id.tvinfoAgenda) + "|" + text(row, R.id.tvdata) + "|" + text(row, R.id.tvhora) + "|" + text(row, R.id.tvLocal));

			// long press: the popup and its actions
			LinearLayout popup = longPress(row);
			// A long press opens only the popup and starts no description.
			assertNull(shadowOf(screen).getNextStartedActivity());
			// The popup's child order is 0 Route, 1 Add, 2 Favourite and 3 Share; the clicks below
			// use these indexes.
			assertEquals("Route Add Favourite Share", actionTitles(popup));
			popup.getChildAt(0).performClick();
			// Route starts a map intent from the app context whose data ends with the event's
			// coordinates.
			assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("daddr=41.8748,-8.8372"));
			// Add, at index 1, starts an activity carrying the event title.
			longPress(row).getChildAt(1).performClick();
			assertEquals("Photography Exhibition: The River and the Sea", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
			// Share, at index 3, starts a chooser.
			longPress(row).getChildAt(3).performClick();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

			// tap: the description pager at that event
			row.performClick();
			// The intent the list activity started is built into the description activity, as the
			// system would launch it.
			AgendaFragmentActivity desc = Robolectric.buildActivity(AgendaFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			idle();
			// totalSize is position over count: 1/6 is the first of the six events of All.
			assertEquals("Photography Exhibition: The River and the Sea|1/6|03.MAY." + StubServer.NEXT_YEAR + " > 30.JUN." + StubServer.NEXT_YEAR + "|10:00 > 18:00|Town Museum",
					text(desc, R.id.tvtitleAgenda) + "|" + text(desc, R.id.totalSize) + "|" + text(desc, R.id.dataAgenda) + "|"
							+ text(desc, R.id.horaAgenda) + "|" + text(desc, R.id.tvmapa_localAgenda));
			assertEquals("Old and new photographs of the mouth of the Minho river.", text(desc, R.id.tvContentAgenda));

			// include3 toggles the favourite; this first click adds it.
			desc.findViewById(R.id.include3).performClick();
			assertTrue(((CheckBox) desc.findViewById(R.id.btnFAVORITOS)).isChecked());
			// Pause and resume make the list activity reload, so the Favourites page shows the new
			// favourite.
			goFun.pause().resume();
			assertEquals(103, ((Agenda) list(screen, app.getString(R.string.FAVORITOS)).getChildAt(0).getTag()).id);
			// The second click removes it again, leaving no favourite stored.
			desc.findViewById(R.id.include3).performClick();
			assertEquals(app.getString(R.string.EventoDelFavoritos), ShadowToast.getTextOfLatestToast());
			assertEquals(0, new DBAdapter(app).getFavObjAgenda().size());

			// include4 shares from the description, and include1 opens the route.
			desc.findViewById(R.id.include4).performClick();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(desc).getNextStartedActivity().getAction());
			desc.findViewById(R.id.include1).performClick();
			assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("daddr=41.8748,-8.8372"));
		}
	}

	@Test
	public void eachPageListsItsEventsAndSetsTheHeaderAndMapPreferences() throws Exception {
		try (StubServer server = new StubServer()) {
			StubServer.install(app, "en");
			// 105 is made a favourite before the screen opens.
			new DBAdapter(app).insertFavorito(105, "");
			CustomizedListViewsFrag screen = openGoFun();
			ViewPager pager = agendas(screen).getView().findViewById(R.id.pagerAgendas);
			SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			// Opening on All stores slug 1, its name and a string value in preferences.
			assertEquals("1 All agendas", prefs.getString("slug", "") + " " + prefs.getString("name", "") + " " + prefs.getString("string", ""));

			// Page 2 is Concerts, after Favourites and All; its slug 11 is also its page's
			// childCat.
			pager.setCurrentItem(2);
			assertEquals("Concerts", text(screen, R.id.tvCabecalho));
			assertEquals("11 Concerts", prefs.getString("slug", "") + " " + prefs.getString("name", ""));
			assertEquals(Arrays.asList(101, 102, 104), ids(list(screen, "11")));
			// The third Concerts row opens at 3/3, so the description pager holds only that page's
			// events.
			list(screen, "11").getChildAt(2).performClick();
			AgendaFragmentActivity desc = Robolectric.buildActivity(AgendaFragmentActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			idle();
			assertEquals("Alto Minho Crafts Fair 3/3", text(desc, R.id.tvtitleAgenda) + " " + text(desc, R.id.totalSize));

			// The Favourites page stores slug 0.
			pager.setCurrentItem(0);
			assertEquals("Favourites", text(screen, R.id.tvCabecalho));
			assertEquals("0 Favourites", prefs.getString("slug", "") + " " + prefs.getString("name", ""));
			assertEquals(Arrays.asList(105), ids(list(screen, app.getString(R.string.FAVORITOS))));
			// All still lists all six events, 105 included, in this order.
			assertEquals(Arrays.asList(103, 106, 101, 102, 104, 105), ids(list(screen, "All")));
		}
	}

	@Test
	public void anEndedEventShowsAsAnEmptyRow() {
		DBAdapter db = new DBAdapter(app);
		// Event 1 is built as already ended; event 2 starts at COMING, a year ahead.
		db.addAgenda(event(1, "Ended", 1577880000, 1577890000));
		db.addAgenda(event(2, "Coming", COMING, COMING + 10000));
		CustomizedListViewsFrag screen = openGoFun();

		ListView all = list(screen, "All");
		// The ended event still takes a row, so the count is two.
		assertEquals(2, all.getAdapter().getCount());
		// Its row has no event text view: it is the empty row.
		assertNull(all.getChildAt(0).findViewById(R.id.tvinfoAgenda));
		assertEquals("Coming", text(all.getChildAt(1), R.id.tvinfoAgenda));
		// the empty row coming back for recycling is not reused as an event row
		View row = all.getAdapter().getView(1, all.getChildAt(0), all);
		// Passing the empty row as convertView still yields a full event row.
		assertEquals("Coming", text(row, R.id.tvinfoAgenda));
	}

	@Test
	public void theFavouriteActionTogglesAndRefreshesTheFavouritesPage() {
		new DBAdapter(app).addAgenda(event(2, "Coming", COMING, COMING + 10000));
		CustomizedListViewsFrag screen = openGoFun();
		String favourites = app.getString(R.string.FAVORITOS);
		// Favourites starts empty.
		assertEquals(0, list(screen, favourites).getAdapter().getCount());

		LinearLayout popup = longPress(list(screen, "All").getChildAt(0));
		// Before the toggle the Favourite action shows the plain selector icon.
		assertEquals(R.drawable.btnfavoritos_selector, icon(popup.getChildAt(2)));
		popup.getChildAt(2).performClick();
		assertEquals(app.getString(R.string.EventoAddFavoritos), ShadowToast.getTextOfLatestToast());
		// The Favourites page updates at once, with no pause and resume.
		assertEquals("Coming", text(list(screen, favourites).getChildAt(0), R.id.tvinfoAgenda));

		popup = longPress(list(screen, "All").getChildAt(0));
		// After the toggle the action shows the active icon.
		assertEquals(R.drawable.favor_icon_activo, icon(popup.getChildAt(2)));
		popup.getChildAt(2).performClick();
		assertEquals(app.getString(R.string.EventoDelFavoritos), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(screen, favourites).getAdapter().getCount());

		// A Favourites description rebuilt (as after a rotation) with no favourite left closes.
		Intent open = new Intent(app, AgendaFragmentActivity.class).putExtra("state", 2).putExtra("childCat", favourites);
		// A description built on the now empty Favourites finishes at once.
		assertTrue(Robolectric.buildActivity(AgendaFragmentActivity.class, open).setup().get().isFinishing());
	}

	@Test
	public void addToCalendarAsksThePermissionThenAddsOrSaysTheEventExists() {
		new DBAdapter(app).addAgenda(event(2, "Coming", COMING, COMING + 10000));
		Intent open = new Intent(app, AgendaFragmentActivity.class).putExtra("state", 2).putExtra("childCat", app.getString(R.string.All));
		AgendaFragmentActivity desc = Robolectric.buildActivity(AgendaFragmentActivity.class, open).setup().get();

		// include2 adds to the calendar; without permission it only requests read and write
		// calendar access.
		desc.findViewById(R.id.include2).performClick();
		String[] asked = shadowOf(desc).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), Arrays.asList(asked));
		// The permission request shows as one started activity, and nothing else is started after
		// it.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(app).grantPermissions(asked);
		// Delivering a result with both permissions granted lets the activity carry on and start
		// the insert.
		desc.onRequestPermissionsResult(shadowOf(desc).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Intent insert = shadowOf(app).getNextStartedActivity();
		// beginTime is the start in milliseconds: COMING times 1000, computed as a long so the
		// product cannot overflow an int.
		assertEquals("vnd.android.cursor.item/event Coming " + COMING * 1000L, insert.getType() + " " + insert.getStringExtra("title") + " " + insert.getLongExtra("beginTime", 0));

		// The fake calendar now holds the title, so its query returns one row.
		FakeCalendar.titles.add("Coming");
		desc.findViewById(R.id.include2).performClick();
		assertEquals(app.getString(R.string.EventoExistente), ShadowToast.getTextOfLatestToast());
		// No insert is started for an event the calendar already holds.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A device without a calendar provider: the event goes to the calendar app.
		ShadowContentResolver.registerProviderInternal("com.android.calendar", null);
		// With a null provider registered for the authority, the click still starts an activity
		// carrying the event's title.
		desc.findViewById(R.id.include2).performClick();
		assertEquals("Coming", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
	}

	/**
	 * Builds an event in category 11, the Concerts page's slug, with start and end in epoch
	 * seconds and fixed coordinates.
	 */
	private static Agenda event(int id, String title, int start, int end) {
		Agenda a = new Agenda();
		a.id = id;
		a.title = title;
		a.postStartDate = start;
		a.postEndDate = end;
		a.lat = "41.87";
		a.lon = "-8.83";
		a.idAgenda_categorias.add(11);
		return a;
	}

	private CustomizedListViewsFrag openGoFun() {
		// Home is built fully; its button starts the list activity by intent.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.llbtnGOFUN).performClick();
		// Keeps the controller in goFun for a later pause and resume.
		goFun = Robolectric.buildActivity(CustomizedListViewsFrag.class, shadowOf(home).getNextStartedActivity()).setup();
		idle();
		return goFun.get();
	}

	private static FragmentVPAgendas agendas(CustomizedListViewsFrag screen) {
		// The agendas pager fragment sits in content_frame_Listas of the list activity.
		return (FragmentVPAgendas) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame_Listas);
	}

	/** The list of the page of childCat, laid out. */
	private static ListView list(CustomizedListViewsFrag screen, String childCat) {
		// Idling first lets pending fragment and adapter work land.
		idle();
		for (Fragment f : agendas(screen).getChildFragmentManager().getFragments())
			if (f != null && childCat.equals(f.getArguments().getString("childCat"))) {
				ListView list = ((FragmentVPAgendas.ListAgendas) f).getListView();
				// Measuring and laying out at 480 by 2000 pixels creates the row children that
				// getChildAt reads; an unlaid list has none.
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 2000);
				return list;
			}
		// Null when no page has that childCat; a caller then fails on first use.
		return null;
	}

	/**
	 * Reads the Agenda tag of each laid-out row, so the result covers only rows present as
	 * children.
	 */
	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			ids.add(((Agenda) list.getChildAt(i).getTag()).id);
		return ids;
	}

	/** Presses the row as a finger does, holding it past the long-press time, and returns the popup shown. */
	private LinearLayout longPress(View row) {
		// Both events share downTime t, and the up event is timed at t + 1000.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advancing the looper clock one second fires the long-press callback that ACTION_DOWN
		// queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		// The latest popup is the one this press raised; the assertion fails when none shows.
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		return (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/**
	 * Joins the action titles with single spaces, e.g. Route Add Favourite Share.
	 */
	private static String actionTitles(LinearLayout popup) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < popup.getChildCount(); i++)
			s.append(i > 0 ? " " : "").append(text(popup.getChildAt(i), R.id.quickaction_title));
		return s.toString();
	}

	private static int icon(View action) {
		// The resource id the icon's drawable was created from, compared with drawable ids.
		return shadowOf(((ImageView) action.findViewById(R.id.quickaction_icon)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the tasks due now on the main looper without advancing its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
