/*
 * Checks that each of Home's four buttons opens CustomizedListViewsFrag with its matching list
 * fragment, that the Go Fun button inside the list screen swaps in the agenda list, and that the
 * app icon starts Home again.
 */
package com.renrenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bririnix.caminha.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home opens each section's list, the tabs switch lists and the app icon returns Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void eachSectionOpensItsListAndTheIconReturnsHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Matched to lists by index, so both arrays must keep the same order.
		int[] sections = { R.id.llbtnGOEAT, R.id.llbtnGOFUN, R.id.llbtnGOSLEEP, R.id.llbtnGOOUT };
		Class<?>[] lists = { FragmentListGoEat.class, FragmentVPAgendas.class, FragmentListGoSleep.class, FragmentListGoOut.class };

		CustomizedListViewsFrag screen = null;
		for (int i = 0; i < sections.length; i++) {
			home.findViewById(sections[i]).performClick();
			// Each list screen is built from the intent Home started, as if the user had opened
			// it.
			screen = Robolectric.buildActivity(CustomizedListViewsFrag.class, shadowOf(home).getNextStartedActivity()).setup().get();
			assertTrue(lists[i].isInstance(shownList(screen)));
		}

		// screen is the last one built, Go Out, so this checks a switch between two different
		// lists.
		screen.findViewById(R.id.llbtnGOFUN).performClick();
		assertTrue(shownList(screen) instanceof FragmentVPAgendas);

		screen.findViewById(R.id.ivIconApp).performClick();
		Intent back = shadowOf(screen).getNextStartedActivity();
		// The icon starts an intent whose component is HomeActivity.
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
	}

	private static Fragment shownList(CustomizedListViewsFrag screen) {
		// Lets pending fragment transactions commit before the frame is read.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame_Listas);
	}
}
