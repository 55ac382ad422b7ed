package com.bririnix.newpack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app in Robolectric as Android launches it, doing the host's part: NewSplash from the
 * launcher intent, the main looper kept turning while the background tasks run, each started
 * activity brought up in turn. Then the screen is printed as text and written as a PNG.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 *      [-Dlaunch.clicks="Portugues,Confirm,OK"] [-Dlaunch.png=target/screen.png]
 *      [-Dlaunch.grant=android.permission.ACCESS_FINE_LOCATION]
 * Each click taps the view or dialog row showing that text, then lets the app run on. The granted
 * permissions are those a user gives the app in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private final Deque<Activity> stack = new ArrayDeque<>();

	@Test
	public void run() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), NewSplash.class);
		for (String permission : System.getProperty("launch.grant", "").split(",")) {
			if (!permission.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.trim());
		}
		stack.push(Robolectric.buildActivity(NewSplash.class, launcher).setup().get());
		settle();
		for (String click : System.getProperty("launch.clicks", "").split(",")) {
			if (click.isEmpty()) continue;
			View target = find(screen(), click.trim());
			System.out.println(target == null ? "-- no view shows \"" + click + "\"" : "-- tap \"" + click + "\"");
			if (target != null) tap(target);
			settle();
		}
		View root = screen();
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("launch.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- screen written to " + png);
	}

	/** Turns the main looper for a few seconds, starting the activities the app asks for. */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + Long.getLong("launch.settle", 4000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				stack.push(Robolectric.buildActivity(type, next).setup().get());
			}
			while (stack.size() > 1 && stack.peek().isFinishing()) stack.pop();
			Thread.sleep(50);
		}
	}

	private View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
		System.out.println("== " + stack.peek().getClass().getSimpleName() + (stack.peek().isFinishing() ? " (finished)" : ""));
		return stack.peek().getWindow().getDecorView();
	}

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

	private static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
