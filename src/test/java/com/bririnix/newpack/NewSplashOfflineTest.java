/*
 * Runs the splash with no active network, removed before each test by the setup method. One test
 * starts with an empty database, where the splash shows a first-start-without-network dialog whose
 * OK finishes it. The other stores one place first, and the splash then starts Home and finishes
 * at once.
 */
package com.bririnix.newpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bririnix.caminha.R;
import com.renrenia.activities.HomeActivity;
import com.renrenia.db.DBAdapter;
import com.renrenia.objects.Directorio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starting without a connection. */
@RunWith(RobolectricTestRunner.class)
public class NewSplashOfflineTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void goOffline() {
		// A null active network is how the connectivity shadow reports being offline; it is set
		// before any activity is built.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void withoutDataTheNoConnectionDialogClosesTheApp() {
		NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.PrimeiraExecSemNet), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effects run on the main looper, so it is idled before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withDataHomeOpensAtOnce() {
		// One stored place is enough data for the splash to skip the first install.
		Directorio place = new Directorio();
		place.idDirectorio = 1;
		place.title = "Place";
		place.parentSlug = "onde-comer";
		new DBAdapter(app).addDirectorio(place);

		NewSplash splash = Robolectric.buildActivity(NewSplash.class).setup().get();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
