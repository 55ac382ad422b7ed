/*
 * Checks the update flow's rules directly and through the splash, each test over a freshly copied
 * stub server. search runs SearchUpdates and turns its one report into a sorted set of function
 * names, each followed by its slug. update builds URLs from function and slug pairs and runs
 * InsertUpdates, requiring an OK status. sql, read and write change the local database or the
 * server's JSON files between steps. The tests cover which checksums count as changed, per-row
 * writes and deletes, category changes that replace whole sections, and the wipe after a failed
 * first install.
 */
package com.bririnix.newpack;

import static com.bririnix.newpack.NewSplashUpdatesTest.installed;
import static com.bririnix.newpack.NewSplashUpdatesTest.message;
import static com.bririnix.newpack.NewSplashUpdatesTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bririnix.caminha.R;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Actualizacoes;
import com.renrenia.objects.AgendaCategorias;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the update flow rests on (SearchUpdates, InsertUpdates), and the wipe after a failed first install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One adapter shared by the helpers and assertions of a test.
	 */
	private final DBAdapter db = new DBAdapter(app);

	/** The functions (and directorio slugs) SearchUpdates reports as changed. */
	private TreeSet<String> search() {
		// A final list lets the anonymous listener hand back its result; empty means the search
		// has not reported yet.
		final ArrayList<ArrayList<Actualizacoes>> found = new ArrayList<>();
		// Uses the app's own municipality and device key resources.
		new SearchUpdates(app, "en", app.getString(R.string.municipio), app.getString(R.string.Key_device),
				new SearchUpdates.SearchForUpdatesListener() {
					public void onStartSearchingForUpdates() {}
					public void onFinishSearchingForUpdates(ArrayList<Actualizacoes> acts) { found.add(acts); }
				}).execute();
		// Only the first report is read; found.get(0) is the list the listener received.
		StubServer.waitFor(() -> !found.isEmpty());
		TreeSet<String> names = new TreeSet<>();
		for (Actualizacoes act : found.get(0)) {
			// Function and slug join with no separator. For example, directorio_chksum with
			// onde-ficar gives directorio_chksumonde-ficar, and agenda_chksum with an empty slug
			// stays agenda_chksum.
			names.add(act.getFuncao() + act.getSlug());
		}
		return names;
	}

	/**
	 * Arguments come in pairs, function then slug, so their count must be even.
	 */
	private void update(String... functionAndSlug) {
		ArrayList<String> urls = new ArrayList<>();
		for (int i = 0; i < functionAndSlug.length; i += 2) {
			// Each pair becomes the update URL that Actualizacoes builds for it, with empty
			// strings in its two middle fields.
			urls.add(new Actualizacoes(functionAndSlug[i], "", "", functionAndSlug[i + 1]).getURLActualizacao(app));
		}
		final String[] result = new String[1];
		new InsertUpdates(urls, app, new InsertUpdates.InsertUpdatesListener() {
			public void onStartInsertingUpdates() {}
			public void onProgressInsertingUpdates(String progress) {}
			public void onFinishInsertingUpdates(String status) { result[0] = status; }
		}).execute();
		StubServer.waitFor(() -> result[0] != null);
		// Any status other than OK fails the test here.
		assertEquals("OK", result[0]);
	}

	/**
	 * Opens the database for one statement only and closes it after.
	 */
	private void sql(String statement, Object... args) {
		db.open();
		db.getDataBase().execSQL(statement, args);
		db.close();
	}

	private static JSONArray read(StubServer server, String file) throws Exception {
		// Each data file is one JSON array of rows.
		return new JSONArray(new String(Files.readAllBytes(server.data.resolve(file)), StandardCharsets.UTF_8));
	}

	private static void write(StubServer server, String file, JSONArray rows) throws Exception {
		Path path = server.data.resolve(file);
		// Rewrites the whole file as compact JSON from JSONArray.toString.
		Files.write(path, rows.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void searchReportsTheFunctionsWhoseChecksumDiffersOrIsNotStored() throws Exception {
		try (StubServer server = new StubServer()) {
			installed(app);
			// The agenda's server checksum now differs from the stored one.
			NewSplashUpdatesTest.edit(server, "agenda.json", "City Walls Run", "Castle Run");
			// No checksum is stored any longer for the onde-ficar section.
			sql("DELETE FROM actualizacoes WHERE funcao = ? AND idParent_category = ?", "directorio_chksum", "onde-ficar");
			// Both cases are reported: a differing checksum and a missing one.
			assertEquals(new TreeSet<>(Arrays.asList("agenda_chksum", "directorio_chksumonde-ficar")), search());

			// The checksums the server leaves out are not reported.
			HttpServer partial = StubServer.answering("{\"agenda_chksum\": \"changed\", \"directorio_chksum\": []}");
			try {
				assertEquals(new TreeSet<>(Arrays.asList("agenda_chksum")), search());
			} finally {
				// Stops only the extra server; closing the StubServer clears the setting
				// afterwards.
				partial.stop(0);
			}
		}
	}

	@Test
	public void perRowUpdateWritesNewRowsAndDeletesRemovedOnes() throws Exception {
		try (StubServer server = new StubServer()) {
			installed(app);
			// Local edits that keep the row checksum: a row the update writes loses them.
			sql("UPDATE agenda SET title_A = ? WHERE _idAgenda = 103", "kept");
			sql("UPDATE directorio SET title_d = ? WHERE _idDirectorio = 202", "kept");

			JSONArray agenda = read(server, "agenda.json");
			// Row 107 is a copy of the fifth row under a new id, which is why its title checked
			// below is that row's.
			agenda.put(new org.json.JSONObject(agenda.getJSONObject(4).toString()).put("id", 107)); // 107 new
			// remove(5) runs after the put, so it drops the sixth original row while the appended
			// 107 moves to index 5.
			agenda.remove(5);                                               // 106 removed
			write(server, "agenda.json", agenda);
			JSONArray places = read(server, "directorio.json");
			places.remove(2);                                               // 203 removed (onde-comer)
			write(server, "directorio.json", places);

			// Updates the agenda and only the onde-comer directorio section.
			update("agenda_chksum", "", "directorio_chksum", "onde-comer");

			// 103 was not changed on the server, so it is not rewritten and keeps the local title.
			assertEquals("kept", db.getAgenda(103).getTitle());
			// A removed event reads back with an empty title rather than null.
			assertEquals("", db.getAgenda(106).getTitle());
			assertEquals("City Walls Run", db.getAgenda(107).getTitle());
			assertEquals("kept", db.getDirectorio(202).title);
			// A removed place, by contrast, reads back as null.
			assertNull(db.getDirectorio(203));
			// 205 lies in onde-ficar, which was not updated, so it keeps the server's title.
			assertEquals("Hotel Vista do Rio", db.getDirectorio(205).title);
			// The new checksums are stored: nothing is left to update.
			assertEquals(new TreeSet<String>(), search());
		}
	}

	@Test
	public void changedCategoriesReplaceTheCategoriesAndTheWholeAgendaOrSection() throws Exception {
		try (StubServer server = new StubServer()) {
			installed(app);
			// The later check on 103 shows that a category change rewrites every agenda row and
			// drops this local edit.
			sql("UPDATE agenda SET title_A = ? WHERE _idAgenda = 103", "kept");
			NewSplashUpdatesTest.edit(server, "agenda_categorias.json", "\"Sport\"", "\"Sports\"");
			// The event starting on 10-03 of NEXT_YEAR moves from desporto to exposicoes; the
			// check on 105 below reads its new category list.
			NewSplashUpdatesTest.edit(server, "agenda.json", "\"categories\": [\"desporto\"], \"start\": \"" + StubServer.NEXT_YEAR + "-10-03",
					"\"categories\": [\"exposicoes\"], \"start\": \"" + StubServer.NEXT_YEAR + "-10-03");
			NewSplashUpdatesTest.edit(server, "directorio_categorias.json", "\"Seafood\"", "\"Fish and Seafood\"");
			JSONArray places = read(server, "directorio.json");
			places.remove(2); // 203, Tasca do Largo
			write(server, "directorio.json", places);

			// Runs the update through the splash: Yes to search, then Yes to install.
			NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			press(splash, DialogInterface.BUTTON_POSITIVE);
			assertEquals(app.getString(R.string.dialogMessageActualizado), message(press(splash, DialogInterface.BUTTON_POSITIVE)));

			ArrayList<String> names = new ArrayList<>();
			for (AgendaCategorias c : db.getAllAgendaCategorias()) {
				names.add(c.getName());
			}
			// The categories are read in this order, with the renamed Sports present.
			assertEquals(Arrays.asList("Concerts", "Exhibitions", "Sports"), names);
			assertEquals(Arrays.asList(12), db.getAgenda(105).getIDAgenda_categorias());
			// The local title of 103 is gone, though the server never changed that row.
			assertEquals("Photography Exhibition: The River and the Sea", db.getAgenda(103).getTitle());
			assertNull(db.getDirectorio(203));
			// Three places remain in onde-comer after 203 was removed.
			assertEquals(3, db.getDirectoriosIDParent("onde-comer").size());
			// Every new checksum is stored, so nothing is left to update.
			assertEquals(new TreeSet<String>(), search());
		}
	}

	@Test
	public void aFailedFirstInstallWipesItsPartialData() throws Exception {
		try (StubServer server = new StubServer()) {
			// The server no longer knows the section "o-que-fazer": the last of the install's calls fails.
			NewSplashUpdatesTest.edit(server, "directorio_categorias.json", "\"o-que-fazer\"", "\"o-que-ver\"");
			// With an empty database the splash starts a first install.
			NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();
			StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// English, item 1, is chosen before OK.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			AlertDialog error = press(splash, DialogInterface.BUTTON_POSITIVE);

			assertEquals(app.getString(R.string.dialogMessageOcorreuUmErro), message(error));
			// Nothing of the partial install remains: places, their categories, the agenda and the
			// stored agenda checksum are all gone.
			assertTrue(db.getAllDirectorios().isEmpty());
			assertTrue(db.getAllDirectorioCategorias().isEmpty());
			assertTrue(db.getLocalAgenda().isEmpty());
			assertNull(db.getActualizacao("agenda_chksum", ""));
		}
	}
}
