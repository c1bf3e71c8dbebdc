/*
 * Walks the running app screen by screen under Robolectric. Each screen's class and title are
 * printed, and the screen is drawn at 480x800 into a numbered PNG under target. The test then
 * waits for the next recorded activity start and opens it. The walk stops when StubRun.nextStarted
 * gives null.
 */
package com.obriNia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.obriNia.android.ui.GuosenLogon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: the stub server, loopback settings, a device that registered earlier, and
 * the launcher activity, followed screen by screen until one waits for the user. Run with
 * mvn test -Dtest=Launch (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		StubRun.prepare();
		Activity screen = Robolectric.buildActivity(GuosenLogon.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		for (int n = 1; screen != null; n++) {
			show(screen, n);
			// The lambda cannot capture screen, which the loop reassigns, so it takes this final
			// copy.
			final Activity current = screen;
			StubRun.until(() -> shadowOf(current.getApplication()).peekNextStartedActivity() != null);
			Intent next = StubRun.nextStarted();
			screen = next == null ? null : StubRun.open(next);
		}
		System.out.println("waiting for the user: the last screen above");
	}

	private static void show(Activity a, int n) throws Exception {
		TextView title = a.findViewById(R.id.titleText);
		System.out.println("screen " + n + ": " + a.getClass().getSimpleName() + " \""
				+ (title == null ? "" : title.getText()) + "\"");
		View root = a.getWindow().getDecorView();
		// Measuring and laying out at exactly 480x800 gives the view tree the same size as the
		// bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The screen number in the name keeps two visits to the same activity from overwriting one
		// picture.
		File out = new File("target/screen" + n + "-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("  picture: " + out.getPath());
	}
}
