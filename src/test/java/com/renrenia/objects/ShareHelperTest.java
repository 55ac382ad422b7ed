/*
 * Checks that ShareHelper fills a list inside a shown popup with the apps that answer a plain-text
 * send intent, and that tapping a row starts a share whose subject is the item's title and closes
 * the popup. The same path runs once for an agenda entry and once for a place, with the other
 * argument null. ListAdapterPopUp is then checked to show each kind's title in its single row.
 */
package com.renrenia.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririnix.caminha.R;
import com.bririnix.newpack.StubServer;
import com.renrenia.activities.HomeActivity;
import com.renrenia.activities.ListAdapterPopUp;
import com.renrenia.db.DBAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing an agenda event or a place to the device's e-mail apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

	@Test
	public void emailAppsAreListedAndATapSharesTheItem() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The server is only needed while the guide installs; try-with-resources closes it before
		// the agenda and place are read back from the database.
		try (StubServer server = new StubServer()) {
			StubServer.install(home, "en");
		}
		Agenda agenda = new DBAdapter(home).getAgenda(101);
		Directorio place = new DBAdapter(home).getDirectorio(201);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Three activities answer the send intent; the adapter is expected to hold two of them,
		// with the row at index 1 carrying the label that app() builds.
		for (String app : new String[] { "com.android.email", "com.whatsapp", "com.google.android.gm" })
			shadowOf(home.getPackageManager()).addResolveInfoForIntent(send, app(app));

		for (Object item : List.of(agenda, place)) {
			ListView list = new ListView(home);
			PopupWindow popup = new PopupWindow(list, 300, 300);
			popup.showAtLocation(home.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// The identity comparisons pass the current item in its own slot and null in the
			// other.
			new ShareHelper(home, item == agenda ? agenda : null, item == place ? place : null, list, popup, home).share();

			ListAdapter apps = list.getAdapter();
			assertEquals(2, apps.getCount());
			View row = apps.getView(1, null, list);
			assertSame(apps.getItem(1), row.getTag());
			assertEquals("com.google.android.gm label", ((TextView) row.findViewById(R.id.tvdirectorioCategoria)).getText().toString());

			list.performItemClick(row, 1, 1);
			// The started intent carries the share intent in EXTRA_INTENT, so the subject is read
			// from the inner one.
			Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(item == agenda ? agenda.getTitle() : place.getTitle(), shared.getStringExtra(Intent.EXTRA_SUBJECT));
			assertFalse(popup.isShowing());
		}

		ArrayList<Agenda> agendas = new ArrayList<Agenda>(List.of(agenda));
		ArrayList<Directorio> places = new ArrayList<Directorio>(List.of(place));
		assertEquals(agenda.getTitle(), title(new ListAdapterPopUp(home, agendas, null)));
		assertEquals(place.getTitle(), title(new ListAdapterPopUp(home, null, places)));
	}

	/**
	 * A row shows nonLocalizedLabel, here the package name followed by " label".
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.nonLocalizedLabel = packageName + " label";
		return info;
	}

	private static String title(ListAdapterPopUp adapter) {
		assertEquals(1, adapter.getCount());
		return ((TextView) adapter.getView(0, null, null).findViewById(R.id.tvdirectorioCategoria)).getText().toString();
	}
}
