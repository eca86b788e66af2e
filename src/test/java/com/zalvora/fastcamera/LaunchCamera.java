/*
 * Starts CozyCamera the way the launcher would, runs the main looper so work posted during
 * start-up finishes, and then reports what is on screen. It prints the resource names of the
 * visible views and a few static camera values, then draws the decor view into a PNG under target.
 * listVisible walks the view tree depth first and appends into one shared StringBuilder.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (not a test): launches CozyCamera under Robolectric the way the launcher
 * does, prints what the screen then shows and writes a PNG of the window to target/camera-screen.png.
 * Run with: mvn -B test -Dtest=LaunchCamera -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Drobolectric.graphicsMode=NATIVE on x86_64 to have the window really drawn into the PNG).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LaunchCamera {

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// visible() attaches the window after create, start and resume, so the decor view can be
		// drawn later.
		ActivityController<CozyCamera> controller = Robolectric.buildActivity(CozyCamera.class, intent)
				.create().start().resume().visible();
		// Two seconds of looper time run the delayed messages posted at start-up. The idle() after
		// it drains whatever is due now without moving the clock.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		CozyCamera camera = controller.get();

		View root = camera.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		listVisible(camera, root, shown);
		System.out.println("CozyCamera is showing: " + shown);
		System.out.println("Camera opened: " + CameraHolder.cameraOpened
				+ ", preview size: " + CameraCommon.previewWidth + "x" + CameraCommon.previewHeight
				+ ", burst buffers: " + CameraCommon.allocCount);

		// A decor view that was never laid out reports 0x0, and createBitmap rejects a zero size.
		// The size therefore falls back to 800x480, which matches the configured qualifiers.
		int w = root.getWidth() > 0 ? root.getWidth() : 800;
		int h = root.getHeight() > 0 ? root.getHeight() : 480;
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/camera-screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Appends, in tree order, the entry name of each visible leaf view that has an id. A view that
	 * is not VISIBLE cuts off its whole subtree, and groups contribute only through their
	 * children.
	 */
	private static void listVisible(CozyCamera camera, View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
			try {
				// getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
				// an id with no named entry. Such views are silently left out.
				out.append(camera.getResources().getResourceEntryName(v.getId())).append(' ');
			} catch (RuntimeException ignored) {
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				listVisible(camera, ((ViewGroup) v).getChildAt(i), out);
	}
}
