/*
 * Starts whatever activity the manifest marks as launcher, drives it through setup with that
 * intent, and lets the main looper settle. It then walks the decor view tree depth-first to print
 * views, and draws the same tree into a screenshot. Both steps read sizes and positions set by
 * layout, so they must run after setup and idling.
 */
package com.zenvetia.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: `mvn -q test -Dtest=LauncherScreen`. Starts the launcher activity that the
 * manifest names, as Android would, prints each visible view with its id and text, and writes a
 * screenshot to target/launcher-screen.png. Not a test of its own (surefire's default includes skip it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreen {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent targets the manifest's activity with the MAIN action and LAUNCHER category,
		// as a home-screen tap would.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs work the activity posted during setup, so the views read below show its settled
		// state.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		System.out.println("Started " + cls.getName());
		print(decor, 0);
		// Width and height come from layout; if the decor was never laid out they are 0 and
		// createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launcher-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view, int depth) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's own package (top byte 0x7f, e.g. 0x7f0a0012) are named; framework
		// ids give null.
		String id = (view.getId() & 0xff000000) == 0x7f000000 ? name(view) : null;
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		// A view is printed only when it has an app id or non-empty text, yet its children are
		// still visited below.
		if (id != null || (text != null && text.length() > 0)) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
					+ " @" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight()
					+ (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}

	private static String name(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			// An id with no resource entry prints as its decimal number.
			return String.valueOf(view.getId());
		}
	}
}
