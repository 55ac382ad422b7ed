/*
 * Tests the splash when the guide is already installed and the device is online, and holds helpers
 * the other splash and update tests reuse. installed stores the English choice and runs a full
 * install through StubServer. edit rewrites one text in the stub server's copied data, and press
 * clicks a dialog button and waits for what follows. The first test checks a search that finds
 * nothing, then, after server edits, an update that rewrites only the changed sections. The second
 * checks that No goes to Home and that Back leaves while a search runs.
 */
package com.bririnix.newpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.bririnix.caminha.R;
import com.renrenia.activities.HomeActivity;
import com.renrenia.db.DBAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start online with data installed. */
@RunWith(RobolectricTestRunner.class)
public class NewSplashUpdatesTest {

	/**
	 * Application context for preferences, resources and the database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The guide as the first start leaves it: data installed, English chosen. */
	static void installed(Context app) {
		// commit writes synchronously, so a splash built right after already reads English as the
		// chosen language.
		app.getSharedPreferences("preferences", 0).edit().putString("idIdioma", "en").commit();
		// install returns the install task's final status; OK means it ran to its end.
		assertEquals("OK", StubServer.install(app, "en"));
	}

	/**
	 * Replaces every occurrence of from with to in one server data file. The assertion stops the
	 * test when the text is missing, since an unchanged file would let a later check pass for the
	 * wrong reason.
	 */
	static void edit(StubServer server, String file, String from, String to) throws Exception {
		Path path = server.data.resolve(file);
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		assertTrue(text.contains(from));
		Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a button of the dialog showing and waits for the next dialog or for the splash to finish. */
	static AlertDialog press(NewSplash splash, int button) {
		// Taken before the click so the wait below can tell a new dialog from this one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		shown.getButton(button).performClick();
		// A different dialog or the splash finishing ends the wait; a press that only closes the
		// splash would otherwise run to the 30 s limit.
		StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown || splash.isFinishing());
		// Returns the same dialog when the splash finished instead of showing a new one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void assertHomeOpens(NewSplash splash) {
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void yesFindsNothingThenInstallsOnlyTheEditedSectionsAndOpensHome() throws Exception {
		try (StubServer server = new StubServer()) {
			installed(app);
			NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			// With a guide installed, the splash first asks whether to look for updates.
			assertEquals(app.getString(R.string.dialogMessageVerificarActs), message(ShadowAlertDialog.getLatestAlertDialog()));
			assertEquals(app.getString(R.string.dialogMessageNoActs), message(press(splash, DialogInterface.BUTTON_POSITIVE)));
			// Confirming the no-updates message leads to Home.
			press(splash, DialogInterface.BUTTON_POSITIVE);
			assertHomeOpens(splash);

			edit(server, "agenda.json", "Summer Concert at the Terreiro", "Summer Concert at the Castle");
			edit(server, "directorio.json", "Restaurante O Pescador", "Restaurante O Pescador Novo");
			// A local change to a place of an untouched section ("onde-ficar") that any fetch of that
			// section would overwrite.
			DBAdapter db = new DBAdapter(app);
			db.open();
			db.getDataBase().execSQL("UPDATE directorio SET title_d = ?, row_checksum_d = ? WHERE _idDirectorio = 205",
					new Object[] {"kept", "x"});
			db.close();

			// A new splash searches again, now over the edited server data.
			splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			// The first Yes finds changes, and the next Yes installs them.
			assertEquals(app.getString(R.string.dialogMessageExistemActs), message(press(splash, DialogInterface.BUTTON_POSITIVE)));
			assertEquals(app.getString(R.string.dialogMessageActualizado), message(press(splash, DialogInterface.BUTTON_POSITIVE)));
			// Progress stands at 100% by the time the done message shows.
			assertEquals("100%", ((TextView) splash.findViewById(R.id.tvProgressBar)).getText().toString());
			press(splash, DialogInterface.BUTTON_POSITIVE);
			assertHomeOpens(splash);

			assertEquals("Summer Concert at the Castle", db.getAgenda(101).getTitle());
			assertEquals("Restaurante O Pescador Novo", db.getDirectorio(201).title);
			// Row 205 still holding the local title shows that the onde-ficar section was never
			// fetched.
			assertEquals("kept", db.getDirectorio(205).title);
		}
	}

	@Test
	public void noOpensHomeAndBackAsksToLeaveAndCancelsTheSearch() throws Exception {
		try (StubServer server = new StubServer()) {
			installed(app);
			NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			// No on the first question skips the search and goes straight to Home.
			press(splash, DialogInterface.BUTTON_NEGATIVE);
			assertHomeOpens(splash);

			splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			// Yes starts the search; the single idle lets it begin without waiting for its end.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StubServer.waitFor(() -> true);
			// The running task is read before Back, because leaving clears the splash's reference
			// to it.
			SearchUpdates.SearchForUpdates search = splash.searchUpdates.searchAsync;
			// Back during the search asks whether to leave.
			splash.onBackPressed();
			AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dialogTitlePretendeSair), shadowOf(leave).getTitle().toString());
			leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StubServer.waitFor(() -> true);
			assertTrue(splash.isFinishing());
			assertTrue(search.isCancelled());
			assertNull(splash.searchUpdates);
			// Leaving starts no activity, Home included.
			assertNull(shadowOf(splash).getNextStartedActivity());
		}
	}
}
