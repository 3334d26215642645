/*
 * Registers the Robolectric application with AppTestSupport.host, drives EditActivity through its
 * whole lifecycle with setup(), then draws the laid-out window into a bitmap of the same size and
 * writes it as a PNG file.
 */
package com.fenlerel.spellcheckerpremium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not part of the test run): launches EditActivity, the launcher, with Robolectric
 * as the host, saves a picture of its screen under target/ and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Runs before buildActivity, so whatever host prepares is already in place when
		// EditActivity starts.
		AppTestSupport.host(RuntimeEnvironment.getApplication());
		EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The size is read after setup() has laid out the window; a width or height of zero would
		// make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Resolved against the working directory; FileOutputStream fails if target/ does not exist
		// there.
		File png = new File("target/editor.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Editor screen: " + png);
	}
}
