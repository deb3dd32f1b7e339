/*
 * Runs one screen in Robolectric as a program entry point rather than a check. It builds the
 * activity named by the screen system property and lets ServiceHost run the services it starts. It
 * then draws the window into a PNG under target and prints every visible non-empty text.
 */
package com.mivorio.dev677982.app691412;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start inside Robolectric, not a test: runs the launcher (or the screen named by
 * -Dscreen=Name), writes target/Name.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Dashboard691412");
		// The name is resolved within this package, so it must be the simple class name of an
		// Activity.
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		ServiceHost host = new ServiceHost();
		// visible() attaches the window so the decor view has a non-zero size for the bitmap.
		Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
		host.run();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the stream throws.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + name + " written to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Stops at any view that is not VISIBLE, which skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
