/*
 * Runs a scripted session of the app under Robolectric and reports what it shows. run prepares the
 * device state from system properties, pushes NewSplash onto a stack of activity controllers and
 * then, after each scripted tap or back, calls settle, which idles the main looper, prints new
 * toasts and dialogs, answers permission requests and pushes or pops activities as they start or
 * finish. At the end the visible tree is printed as text, drawn into a PNG, and the app's data
 * folder is copied back out.
 */
package com.bririnix.newpack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenia.activities.AgendaSectionTest;
import com.renrenia.activities.DirectorySectionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Starts the app in Robolectric as Android launches it, doing the device's part (the README gives
 * the options): NewSplash from the launcher intent, the main looper kept turning, each started
 * activity brought up with the lifecycle Android drives, other apps' intents, toasts and dialogs
 * printed, permission requests answered, calendar and contacts providers, the GPS fix, the network,
 * the data kept between starts. Then the screen is printed as text and written as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activities shown, top first, so peek is the one on screen; start pushes and settle pops a
	 * finishing top while another remains below.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * The shadow keeps returning the last request, so without this set it would be answered again
	 * on every pass of settle.
	 */
	private final Set<PermissionsRequest> answered = new HashSet<>();
	/**
	 * The last toast and dialog printed, compared by identity so each is printed once.
	 */
	private Toast toast;
	private Dialog titledDialog;

	@Test
	public void run() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, NewSplash.class);
		// launch.grant lists permissions separated by commas: " a, b" yields "a" and "b", and
		// empty entries, as from the default "", are skipped.
		for (String permission : System.getProperty("launch.grant", "").split(",")) {
			if (!permission.isEmpty()) shadowOf(app).grantPermissions(permission.trim());
		}
		Robolectric.setupContentProvider(AgendaSectionTest.FakeCalendar.class, "com.android.calendar");
		Robolectric.setupContentProvider(DirectorySectionTest.ContactsStub.class, ContactsContract.AUTHORITY);
		// launch.location is "latitude,longitude"; only exactly two parts enable GPS and send a
		// fix, so the default "" splits into one empty part and leaves GPS off.
		String[] position = System.getProperty("launch.location", "").split(",");
		LocationManager gps = app.getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, position.length == 2);
		if (position.length == 2) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(position[0]));
			fix.setLongitude(Double.parseDouble(position[1]));
			shadowOf(gps).simulateLocation(fix);
		}
		// With the default "" the File is not a folder and nothing is copied in or out; any other
		// path is copied in if it exists and written back at the end either way.
		File data = new File(System.getProperty("launch.data", ""));
		if (data.isDirectory()) copy(data.toPath(), app.getDataDir().toPath());
		// Boolean.getBoolean is true only when launch.offline is set to "true"; then no network is
		// active.
		if (Boolean.getBoolean("launch.offline")) shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// setup drives create, start, postCreate, resume and visible, as a launch does.
		stack.push(Robolectric.buildActivity(NewSplash.class, launcher).setup());
		settle();
		// launch.clicks is a comma list of view texts, matched ignoring case, with "back" for the
		// back key and a "long:" prefix for a long press: "long:Foo" drops the five characters of
		// the prefix and long-presses the view showing "Foo".
		for (String click : System.getProperty("launch.clicks", "").split(",")) {
			if (click.isEmpty()) continue;
			String text = click.trim();
			boolean longPress = text.startsWith("long:");
			if (longPress) text = text.substring(5);
			if (text.equals("back")) {
				System.out.println("-- back");
				back();
			} else {
				View target = find(screen(), text);
				System.out.println(target == null ? "-- no view shows \"" + text + "\""
						: (longPress ? "-- long press \"" : "-- tap \"") + text + "\"");
				if (target != null) tap(target, longPress);
			}
			// Each step settles before the next, so a started activity is on top before the next
			// text is searched for.
			settle();
		}
		View root = screen();
		print(root, "");
		// Math.max keeps both sides at least 1, since a bitmap cannot have zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("launch.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- screen written to " + png);
		if (!data.getPath().isEmpty()) copy(app.getDataDir().toPath(), data.toPath());
	}

	/** Copies a folder's files into another, as the phone's storage keeps the app's data between starts. */
	private static void copy(Path from, Path to) throws IOException {
		// Files.walk lists a folder before its contents, so each folder is created before files
		// are copied into it; from itself relativizes to "" and maps onto to.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Turns the main looper for a few seconds, doing the device's part. */
	private void settle() throws Exception {
		// launch.settle gives the time in milliseconds, 4000 by default; each pass sleeps 50 ms.
		long end = System.currentTimeMillis() + Long.getLong("launch.settle", 4000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.getLatestToast() != toast) {
				toast = ShadowToast.getLatestToast();
				System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			}
			// A dialog is printed only once it is showing, and only once per dialog.
			if (ShadowDialog.getLatestDialog() != titledDialog && ShadowDialog.getLatestDialog().isShowing()) {
				titledDialog = ShadowDialog.getLatestDialog();
				System.out.println("-- dialog \"" + shadowOf(titledDialog).getTitle() + "\"");
			}
			answerPermissions(stack.peek().get());
			// At most one started intent is handled per pass; any others wait for the following
			// passes.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) start(next);
			// The last activity is kept even when finishing, so screen always has one to show.
			// Otherwise the top is paused, the one below restarted and resumed, then the old top
			// stopped and destroyed, the order Android uses when returning.
			if (stack.size() > 1 && stack.peek().get().isFinishing()) {
				ActivityController<? extends Activity> top = stack.pop();
				top.pause();
				stack.peek().restart().resume();
				top.stop().destroy();
			}
			Thread.sleep(50);
		}
	}

	/** Brings up an activity of the app over the top one; prints an intent for another app. */
	private void start(Intent intent) throws ClassNotFoundException {
		// Permission requests are answered by answerPermissions, so their intents start nothing
		// here.
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return;
		// An intent without a component is implicit and meant for another app: it is printed
		// through describe and not started.
		if (intent.getComponent() == null) {
			System.out.println("-- handed on to another app: " + describe(intent, "     "));
			return;
		}
		// The component's class must be an Activity on the test classpath; asSubclass throws
		// otherwise.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> below = stack.peek();
		// The one below is paused before the new one comes up and stopped after it, then destroyed
		// and dropped if it finished itself, as a splash that finishes after starting the next
		// screen does.
		below.pause();
		stack.push(Robolectric.buildActivity(type, intent).setup());
		below.stop();
		if (below.get().isFinishing()) stack.remove(below.destroy());
	}

	/** Answers the top activity's latest permission request: allows those granted, refuses the rest. */
	private void answerPermissions(Activity activity) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// add returns false for a request seen before, so each request is answered once.
		if (request == null || !answered.add(request)) return;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			// Each result is the permission's current state, so those granted through launch.grant
			// are allowed and the rest refused.
			results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
			System.out.println("-- permission " + request.requestedPermissions[i]
					+ (results[i] == PackageManager.PERMISSION_GRANTED ? " allowed" : " refused"));
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Back closes a popup or dialog if one shows, else goes to the top activity. */
	private void back() {
		// The top layer gets back: a showing popup first, then a showing dialog, else the top
		// activity.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (popup != null && popup.isShowing()) popup.dismiss();
		else if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
		else stack.peek().get().onBackPressed();
	}

	/**
	 * Gives the action, then data and type if set, then one line per extra in key order with
	 * newlines escaped; an Intent extra, as a chooser carries, is described nested with two more
	 * spaces of indent.
	 */
	private static String describe(Intent intent, String indent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) text.append(' ').append(intent.getData());
		if (intent.getType() != null) text.append(" type ").append(intent.getType());
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
			Object value = extras.get(key);
			text.append('\n').append(indent).append(key).append(" = ")
					.append(value instanceof Intent ? describe((Intent) value, indent + "  ") : String.valueOf(value).replace("\n", "\\n"));
		}
		return text.toString();
	}

	/**
	 * Picks the same top layer as back; only for an activity does it print a header with its class
	 * name, marking it if finishing.
	 */
	private View screen() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) return popup.getContentView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
		Activity top = stack.peek().get();
		System.out.println("== " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : ""));
		return top.getWindow().getDecorView();
	}

	/**
	 * Depth-first with children in order; the first visible TextView whose text equals the given
	 * one ignoring case wins, and a hidden view hides its whole subtree.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Walks from the view up through its parents and acts on the first that can take the gesture.
	 * A tap also stops at a child of an AdapterView and fires performItemClick with its position,
	 * which is how list rows reach onListItemClick; a long press has no such step. If no ancestor
	 * qualifies, nothing happens.
	 */
	private static void tap(View view, boolean longPress) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (longPress && v.isLongClickable()) {
				v.performLongClick();
				return;
			}
			if (!longPress && v.isClickable()) {
				v.performClick();
				return;
			}
			if (!longPress && v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
	}

	private static void print(View view, String indent) {
		// Views that are not visible or have no on-screen area are skipped together with their
		// children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		// A MapView prints one marker count per itemized overlay.
		if (view instanceof MapView) {
			for (Overlay overlay : ((MapView) view).getOverlays())
				if (overlay instanceof ItemizedOverlay) System.out.println(indent + "MapView: " + ((ItemizedOverlay<?>) overlay).size() + " markers");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
