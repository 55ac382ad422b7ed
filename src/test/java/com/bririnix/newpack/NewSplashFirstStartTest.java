/*
 * Drives the splash on a first start with an empty database, against the stub server or against
 * servers that cannot give language names. The first test edits the copied data and opens the
 * splash. It answers the language dialog first with no choice, then with item 1, waits for the
 * install to reach 100%, checks a stored text and follows the closing dialog to Home. The second
 * test points the server setting at an unused port and then at a one-answer server, and expects
 * the server-unavailable message both times. It clears that setting itself because no StubServer
 * is there to clear it.
 */
package com.bririnix.newpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.bririnix.caminha.R;
import com.renrenia.activities.HomeActivity;
import com.renrenia.db.DBAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First start online, with no data. */
@RunWith(RobolectricTestRunner.class)
public class NewSplashFirstStartTest {

	/**
	 * Application context of the Robolectric run, used for string resources and the database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void choosingALanguageInstallsTheGuideAndOpensHome() throws Exception {
		// Closing the stub server at the end of the try also clears the server setting it put in
		// place.
		try (StubServer server = new StubServer()) {
			// A text holding a "<" is kept as written.
			NewSplashUpdatesTest.edit(server, "directorio.json", "Café with a terrace in the town centre.", "Menu for kids <12: toasts & juices.");
			NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			// The language dialog appears only after background work, so the main looper is turned
			// until it exists.
			StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// Item 1 of the list is English; the clickOnItem(1) further down relies on this order.
			assertEquals("English", choice.getListView().getAdapter().getItem(1).toString());

			// OK with no language chosen must not start an install: a toast asks for one and a new
			// dialog replaces the first.
			choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A condition that is already true still idles the main looper once, so the toast and
			// the new dialog are posted before they are read.
			StubServer.waitFor(() -> true);
			assertEquals(app.getString(R.string.select_a_language), ShadowToast.getTextOfLatestToast());
			AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(again != choice && again.isShowing());

			shadowOf(again).clickOnItem(1);
			again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The install ends by showing a further dialog, so waiting for one other than again
			// lets the background work finish first.
			StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
			assertEquals("100%", ((TextView) splash.findViewById(R.id.tvProgressBar)).getText().toString());
			// Row 202 holds the text edited above; reading it back unchanged shows the < and &
			// were stored as plain text.
			assertEquals("Menu for kids <12: toasts & juices.", new DBAdapter(app).getDirectorio(202).content);

			// Confirming the closing dialog is what starts Home.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StubServer.waitFor(() -> true);
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void serverUnreachableOrWithoutLanguageNamesShowsServerUnavailable() throws Exception {
		// Points the app at port 1 on this machine, where the test expects nothing to listen, so
		// no connection can be made.
		System.setProperty(com.renrenia.querybuilders.URLBuilder.SERVER_PROPERTY, "http://127.0.0.1:1/");
		HttpServer idsOnly = null;
		try {
			assertEquals(app.getString(R.string.dialogMessageServidorIndisponivel), firstDialogMessage());
			// A server answering every query with language ids only and no names; answering also
			// repoints the server setting at itself.
			idsOnly = StubServer.answering("{\"posts\": [\"pt\", \"en\"]}");
			assertEquals(app.getString(R.string.dialogMessageServidorIndisponivel), firstDialogMessage());
		} finally {
			if (idsOnly != null)
				idsOnly.stop(0);
			System.clearProperty(com.renrenia.querybuilders.URLBuilder.SERVER_PROPERTY);
		}
	}

	/**
	 * Opens a fresh splash and returns the message of the first dialog it shows; the reset drops
	 * dialogs from an earlier call so the wait cannot end on a stale one.
	 */
	private static String firstDialogMessage() {
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(NewSplash.class).setup();
		StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
