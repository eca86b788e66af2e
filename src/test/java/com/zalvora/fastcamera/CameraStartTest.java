/*
 * Exercises the start-up of the CozyCamera activity under Robolectric against a shadowed device
 * camera. DeviceCamera replaces the camera's parameters, autofocus and capture, so the app sees
 * zoom, a torch, effects and scene modes, or none of them when plain is set. Every test starts the
 * activity through launch, which resets the static CameraCommon state first. The activity is then
 * built, resumed and its main looper drained. The tests check the preview and frame buffers, the
 * capability flags and the settings that survive a pause and a fresh start.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Config line installs DeviceCamera for every test in the class. Its static flags are
 * therefore shared state, and a test that sets one must clear it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStartTest.DeviceCamera.class)
public class CameraStartTest {

	/**
	 * The device's part: a camera that zooms, has a torch, effects and scene modes, finishes a focus
	 * and hands a real JPEG to takePicture.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/** A camera that can do none of these (no zoom, exposure range or torch). */
		static boolean plain;
		/** A camera that refuses to hand out its parameters. */
		static boolean failing;
		/** A camera whose picture call fails. */
		static boolean refusing;

		/**
		 * Fails outright when failing is set. With plain, the exposure range is pinned to 0..0 so
		 * no compensation is offered. Otherwise the zoom, torch, focus, effect and scene keys are
		 * filled in only while zoom-supported is absent, so once it is present the keys are left
		 * as they are.
		 */
		@Implementation
		protected Camera.Parameters getParameters() {
			if (failing) throw new RuntimeException("getParameters failed");
			Camera.Parameters p = super.getParameters();
			if (plain) {
				p.set("min-exposure-compensation", "0");
				p.set("max-exposure-compensation", "0");
			} else if (p.get("zoom-supported") == null) {
				p.set("zoom-supported", "true");
				p.set("max-zoom", "30");
				p.set("flash-mode-values", "off,torch");
				p.set("focus-mode-values", "auto,fixed");
				p.set("effect-values", "none,mono,sepia");
				p.set("scene-mode-values", "auto,night");
			}
			return p;
		}

		/**
		 * The success callback is posted to the main looper rather than called directly, so it
		 * only runs when a test idles or steps that looper.
		 */
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			super.autoFocus(callback);
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, null));
		}

		/**
		 * Only the JPEG callback is called; shutter and raw never are. Preview is stopped before
		 * the bytes are handed over, so code reacting to the picture sees a stopped preview.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (refusing) throw new RuntimeException("takePicture failed");
			// A 64x48 solid bitmap compressed at quality 90 gives a small but decodable JPEG.
			Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xff3366cc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			stopPreview();
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@After
	public void dropCrashHandler() {
		// an activity left resumed keeps its crash handler, which would end the whole test JVM
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Robolectric runs all tests in one JVM, so these statics would otherwise carry over from the
	 * previous test. setup() runs create, start, resume and visible. The idle afterwards runs
	 * posted work such as the autofocus result.
	 */
	static ActivityController<CozyCamera> launch(Intent intent) {
		// a new process: the state that lives in static fields starts over
		CameraCommon.timerCountdown = -1;
		CameraCommon.burstFramesLeft = -1;
		CameraCommon.burstRunning = false;
		CameraCommon.controlsShown = true;
		CameraCommon.optionsOpen = false;
		CameraCommon.popupShowing = false;
		CameraCommon.getInstance().outputUri = null;
		// The app is started with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<CozyCamera> c = Robolectric.buildActivity(CozyCamera.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * Starts the activity with the same intent a launcher tap would send.
	 */
	static ActivityController<CozyCamera> launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void startOpensCameraShowsPreviewAndAllocatesBuffers() {
		CozyCamera camera = launch().get();

		assertTrue(CameraHolder.cameraOpened);
		assertSame(camera.previewSurface, camera.surfaceLayout.getChildAt(0));
		assertTrue(shadowOf(camera.cameraHolder.camera).isPreviewing());
		for (View v : new View[] { camera.burstButton, camera.hdButton, camera.timerButton, camera.effectButton,
				camera.flashlightButton, camera.zoomBar, camera.exposureBar, camera.galleryButton, camera.optionButton })
			assertEquals(View.VISIBLE, v.getVisibility());
		// At least five frame buffers are expected. The first five must be frameBufferSize long,
		// and the source queue's capacity must match the number allocated.
		assertTrue(CameraCommon.allocCount >= 5);
		for (int i = 0; i < 5; i++)
			assertEquals(CameraCommon.frameBufferSize, CameraCommon.frameData[i].length);
		assertEquals(CameraCommon.allocCount, CameraCommon.sourceQueue.getCapacity());
		// zoom, exposure range and torch of the parameters above
		assertTrue(CameraCommon.zoomSupported);
		assertTrue(CameraCommon.exposureSupported);
		assertTrue(CameraCommon.torchSupported);
		assertEquals(30, camera.maxZoom);
	}

	@Test
	public void capabilityFlagsFollowACameraWithoutZoomExposureOrTorch() {
		// Reset in finally, so a failed assertion cannot leave the next test with a plain camera.
		DeviceCamera.plain = true;
		try {
			CozyCamera camera = launch().get();
			assertFalse(CameraCommon.zoomSupported || CameraCommon.exposureSupported || CameraCommon.torchSupported);
			assertEquals(View.INVISIBLE, camera.zoomBar.getVisibility());
			assertEquals(View.INVISIBLE, camera.exposureBar.getVisibility());
			assertEquals(View.GONE, camera.flashlightButton.getVisibility());
			// A zoom key and a volume-down press are sent to a camera without those features. The
			// parameters must still show zoom 0 and no torch, and flashOn must stay false.
			camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
			camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			Camera.Parameters p = camera.cameraHolder.camera.getParameters();
			assertEquals(0, p.getZoom());
			assertFalse("torch".equals(p.getFlashMode()));
			assertFalse(camera.flashOn);
		} finally {
			DeviceCamera.plain = false;
		}
	}

	@Test
	public void settingsSavedOnPauseAreLoadedOnNextStart() {
		ActivityController<CozyCamera> first = launch();
		CozyCamera camera = first.get();
		// One tap on each button moves burstDelay to 100 and brightness to 1. pause().stop() is
		// what stores them.
		camera.delayButton.performClick();
		camera.brightButton.performClick();
		assertEquals(100, CameraCommon.burstDelay);
		assertEquals(1, CameraCommon.brightness);
		first.pause().stop();

		// a new process starts from the field defaults
		CameraCommon.burstDelay = 0;
		CameraCommon.brightness = 0;
		launch();
		assertEquals(100, CameraCommon.burstDelay);
		assertEquals(1, CameraCommon.brightness);
	}
}
