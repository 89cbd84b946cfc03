/*
 * Renders the app's first screen, and optionally the screen after registering, as text and as a
 * PNG. run builds RegisterActivity from the package's launch intent and hands it to show. show
 * prints the visible view tree through the recursive print and draws the decor view into a bitmap.
 * The register step reuses that same activity and waits with the inherited waitUntil until it
 * finishes. It then replays the intent that activity started into MainActivity, so the second
 * screen goes through show the same way.
 */
package com.mobile.alerterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric, prints the screen's views and writes a PNG
 * of it (target/screen-*.png). With -Dregister=EMAIL it types that email, taps Register and shows
 * the main screen that opens. Run: stubs/run mvn -q test -Dtest=RunApp [-Dregister=me@example.com]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp extends AppTestSupport {

	@Test
	public void run() throws Exception {
		// Building with the launcher intent gives RegisterActivity the action and categories a tap
		// on the app icon would deliver.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the window is attached and
		// laid out before show reads its size.
		Activity screen = Robolectric.buildActivity(RegisterActivity.class, launcher).setup().get();
		show(screen, "start");

		final String email = System.getProperty("register");
		// An unset or empty property skips registering, and the run ends after the first screen.
		if (email != null && !email.isEmpty()) {
			((EditText) screen.findViewById(R.id.editText1)).setText(email);
			screen.findViewById(R.id.btnRegister).performClick();
			final Activity register = screen;
			// Registration ends asynchronously, and the activity finishing is the sign that it is
			// done and has started the next screen.
			waitUntil(() -> register.isFinishing());
			Intent next = shadowOf(register).getNextStartedActivity();
			show(Robolectric.buildActivity(MainActivity.class, next).setup().get(), "main");
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(root, "  ");
		// The decor view must already be laid out, because a width or height of 0 makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the NATIVE graphics mode set on the class makes this draw real pixels into the
		// bitmap.
		root.draw(new Canvas(bitmap));
		String file = "target/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only app resource ids, whose top byte is 0x7f (for example 0x7f0a0012 >>> 24 == 0x7f),
		// are named. Framework and generated ids print bare, so getResourceEntryName is never
		// asked about an id with no entry.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		// EditText and Button extend TextView, so typed text and button labels print as well.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
