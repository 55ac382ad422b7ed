/*
 * Tests sending an agenda event and a place by e-mail. Before each test, Home is built, a
 * StubServer is started and installed, and the SendEmail methods of agenda 101 and place 201 are
 * wrapped as Consumer<Context>, so each test runs both through the same steps. SendEmail shows an
 * account picker and then a form; Send posts the form, and the tests wait until the latest toast
 * is no longer the sending one. Each successful send adds one JSON line to sent_mail.log in the
 * server's data folder, which the tests read back.
 */
package com.renrenia.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.bririnix.caminha.R;
import com.bririnix.newpack.StubServer;
import com.renrenia.activities.HomeActivity;
import com.renrenia.db.DBAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An agenda event and a place sent by e-mail through the server's send_mail. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	private HomeActivity home;
	private StubServer server;
	/**
	 * Both are bound in installGuide to objects read from the database at setup.
	 */
	private Consumer<Context> agenda, place;

	@Before
	public void installGuide() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		server = new StubServer();
		StubServer.install(home, "en");
		agenda = new DBAdapter(home).getAgenda(101)::SendEmail;
		place = new DBAdapter(home).getDirectorio(201)::SendEmail;
		// The one account present by default; its name is an e-mail address, so it becomes the
		// sender.
		shadowOf(AccountManager.get(home)).addAccount(new Account("a@b.pt", "com.google"));
	}

	@After
	public void stopServer() {
		// Closes the server after each test, whether it passed or not.
		server.close();
	}

	@Test
	public void agendaAndPlaceAreSent() throws Exception {
		// A successful send closes the form.
		assertFalse(send(agenda, "x@y.pt", "See you there").isShowing());
		assertEquals(home.getString(R.string.EmailEnviadoSucesso), ShadowToast.getTextOfLatestToast());
		send(place, "z@y.pt", "Good food");
		assertEquals(home.getString(R.string.EmailEnviadoSucesso), ShadowToast.getTextOfLatestToast());

		List<String> log = Files.readAllLines(server.data.resolve("sent_mail.log"));
		// One line per successful send, in the order sent.
		assertEquals(2, log.size());
		JSONObject first = new JSONObject(log.get(0)), second = new JSONObject(log.get(1));
		// id is the item's id, mail_from the chosen account's name and mail_msg the typed message.
		assertEquals("101 x@y.pt a@b.pt See you there", first.getString("id") + " " + first.getString("mail_to") + " "
				+ first.getString("mail_from") + " " + first.getString("mail_msg"));
		assertEquals("201 z@y.pt a@b.pt Good food", second.getString("id") + " " + second.getString("mail_to") + " "
				+ second.getString("mail_from") + " " + second.getString("mail_msg"));
	}

	@Test
	public void offlineGivesTheNoConnectionToast() {
		// A null active network means offline; the toast comes at once and no dialog is shown.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (Consumer<Context> item : List.of(agenda, place)) {
			item.accept(home);
			assertEquals(home.getString(R.string.SemLigacao), ShadowToast.getTextOfLatestToast());
			// No picker was created at all, not merely hidden.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void onlyAccountsNamedByAnEmailAddressAreOffered() {
		shadowOf(AccountManager.get(home)).addAccount(new Account("Phone owner", "com.example"));
		shadowOf(AccountManager.get(home)).addAccount(new Account("c@d.com", "com.example"));
		for (Consumer<Context> item : List.of(agenda, place)) {
			item.accept(home);
			ListAdapter accounts = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
			assertEquals(2, accounts.getCount());
			assertEquals("a@b.pt", accounts.getItem(0).toString());
			assertEquals("c@d.com", accounts.getItem(1).toString());
		}
	}

	@Test
	public void emptyRecipientKeepsTheFormAndARejectedOneIsNotSent() throws Exception {
		for (Consumer<Context> item : List.of(agenda, place)) {
			// An empty recipient keeps the form open and moves the focus to the recipient field,
			// which send() had left on the message.
			AlertDialog form = send(item, "", "Hello");
			assertEquals(home.getString(R.string.PreencherCampoMailTo), ShadowToast.getTextOfLatestToast());
			assertTrue(form.isShowing());
			assertTrue(form.findViewById(R.id.etMailTo).isFocused());

			((EditText) form.findViewById(R.id.etMailTo)).setText("nobody");
			// A recipient that the server rejects gives the not-sent toast and closes the form.
			form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StubServer.waitFor(() -> !home.getString(R.string.AEnviar).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(home.getString(R.string.EmailNaoEnviado), ShadowToast.getTextOfLatestToast());
			assertFalse(form.isShowing());
		}
		// Neither rejected send was logged.
		assertFalse(Files.exists(server.data.resolve("sent_mail.log")));
	}

	/** Runs the call, picks the first account, fills the form, presses Send and waits for the answer. */
	private AlertDialog send(Consumer<Context> item, String to, String message) {
		item.accept(home);
		// Picks the first account in the picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StubServer.waitFor(() -> true);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// The name field is hidden in this form.
		assertEquals(View.GONE, form.findViewById(R.id.etnamedialog).getVisibility());
		((EditText) form.findViewById(R.id.etMailTo)).setText(to);
		((EditText) form.findViewById(R.id.etmsgdialog)).setText(message);
		// Focus is put on the message so that a focused recipient field later proves the app moved
		// it.
		form.findViewById(R.id.etmsgdialog).requestFocus();
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the latest toast is no longer the sending one, that is, until the send has
		// its answer.
		StubServer.waitFor(() -> !home.getString(R.string.AEnviar).equals(ShadowToast.getTextOfLatestToast()));
		return form;
	}
}
