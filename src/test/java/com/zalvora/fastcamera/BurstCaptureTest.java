/*
 * Robolectric tests that drive CozyCamera through the burst button. Each test calls start to
 * register a back camera (id 0) and a front camera (id 1), write the preferences and launch the
 * activity. It then feeds marked frames to the shadow camera, advancing the main looper 16 ms
 * after each. The tests check the queued frames, the JPEGs saved with EXIF and thumbnails, the
 * converter's output and the activity started next. stop halts the background threads and resets
 * static state that would carry over between tests.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Burst shooting on the camera screen: the real CozyCamera on the shadow camera, with frames of a
 * known NV21 pattern delivered to the app's own preview callbacks. The front camera (id 1) is used
 * unless a test says otherwise, so frames go through the native converter mirrored.
 */
@RunWith(RobolectricTestRunner.class)
public class BurstCaptureTest {

	ActivityController<CozyCamera> controller;
	CozyCamera camera;
	ShadowCamera device;
	int width, height;
	/**
	 * Tests set this to false before calling start in order to use the back camera.
	 */
	boolean frontFacing = true;

	void start(boolean autoSave) {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// Mounted external storage gives the savers somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Animation frames must not move the clock on their own: preview frames come every 16 ms,
		// well inside the burst watchdog (message 15), as on a device.
		ShadowChoreographer.setPaused(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("FRONT_CAMERA", frontFacing).putBoolean("AUTO_SAVE", autoSave)
				.putBoolean("NEED_FIRST_HELP", false).putInt("RUN_COUNT", 1).commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(CozyCamera.class, launch).setup();
		camera = controller.get();
		// Messages posted during launch run before the camera and the preview size are read.
		idle();
		device = shadowOf(camera.cameraHolder.camera);
		width = CameraCommon.previewWidth;
		height = CameraCommon.previewHeight;
	}

	@After
	public void stop() {
		// The check covers a test that failed before start finished.
		if (camera == null) return;
		// The saver and converter threads are stopped before the pause, so none of them runs on
		// into the next test.
		camera.common.stopAutoSave();
		camera.common.stopBurstConverter();
		// Not finished: a finishing CozyCamera ends the process in onDestroy.
		controller.pause().stop();
		// Static: a turn made by one test would reach the next.
		CameraCommon.orientationMode = 1;
		// Reset because smallUnturnedBackCameraThumbnailsStayUsable turns it on.
		CameraCommon.manualPreviewSize = false;
	}

	void idle() {
		// Runs the main-looper tasks that fall due in the next 100 ms and moves the clock forward
		// that far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** NV21 of the preview size: red on the left half, blue on the right; byte 0 marks the frame. */
	byte[] frame(int mark) {
		// NV21 holds w*h luma bytes plus half as many chroma bytes, so a 640x480 frame has 460800
		// bytes.
		byte[] f = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				f[y * width + x] = (byte) (x < width / 2 ? 81 : 41);
		// Each pair holds V then U, the NV21 order that ShadowYuvImage reads as v at c and u at
		// c+1. One chroma row covers two pixel rows, and its byte offset equals the pixel column.
		for (int i = width * height; i < f.length; i += 2) {
			boolean left = (i - width * height) % width < width / 2;
			f[i] = (byte) (left ? 240 : 110);
			f[i + 1] = (byte) (left ? 90 : 240);
		}
		// Only the top-left luma byte changes, which is enough to tell frames apart in
		// Arrays.equals.
		f[0] = (byte) mark;
		return f;
	}

	void touch(int id, int action) {
		View v = camera.findViewById(id);
		// A one-pointer event at (1,1) with no meta state.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
		// The view's touch listener is called directly, without dispatch through the view.
		shadowOf(v).getOnTouchListener().onTouch(v, e);
	}

	/** Holds BtnBurst while the camera delivers n frames, then releases it; the frame still in
	 * flight ends the burst. */
	void holdBurst(int n) {
		touch(R.id.BtnBurst, MotionEvent.ACTION_DOWN);
		for (int i = 0; i < n; i++) deliver(i);
		touch(R.id.BtnBurst, MotionEvent.ACTION_UP);
		// A burst of n frames while held yields n+1 frames, so holdBurst(3) queues 4.
		deliver(n);
		idle();
	}

	void deliver(int mark) {
		device.invokePreviewCallback(frame(mark));
		// Each frame is followed by 16 ms of looper time, so posted messages run as frames arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** The mirrored pattern: blue on the left, red on the right (within JPEG tolerance). */
	static void assertMirrored(Bitmap b) {
		assertSides(b, Color.BLUE, Color.RED);
	}

	static void assertSides(Bitmap b, int... colours) {
		for (int i = 0; i < 2; i++) {
			// Samples at 1/8 and 7/8 of the width, half-way down: on a 640-wide bitmap, x=80 and
			// x=560.
			int p = b.getPixel(b.getWidth() * (1 + 6 * i) / 8, b.getHeight() / 2), c = colours[i];
			// Shifts 0, 8 and 16 compare the blue, green and red bytes; each must be within 50 of
			// the expected colour.
			for (int s = 0; s < 24; s += 8)
				assertTrue(Integer.toHexString(p), Math.abs(((p >> s) & 0xff) - ((c >> s) & 0xff)) < 50);
		}
	}

	/** The framework's part of YuvImage.compressToJpeg: NV21 taken as JPEG's YCbCr, then encoded. */
	@Implements(YuvImage.class)
	public static class ShadowYuvImage {
		@RealObject YuvImage real;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
			int w = real.getWidth(), h = real.getHeight();
			byte[] f = real.getYuvData();
			int[] argb = new int[w * h];
			for (int i = 0; i < w * h; i++) {
				// This finds the chroma pair of pixel i: row i/w, chroma row (i/w)/2, even column.
				// With w=h=4 and i=9 it gives 16+1*4+0=20.
				int c = w * h + i / w / 2 * w + (i % w & ~1);
				float y = f[i] & 0xff, v = (f[c] & 0xff) - 128, u = (f[c + 1] & 0xff) - 128;
				// The JPEG YCbCr-to-RGB coefficients, with each channel rounded and clamped to
				// 0..255.
				argb[i] = Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
			}
			Bitmap b = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
			// Only the requested rect is compressed, at the requested quality.
			return Bitmap.createBitmap(b, rect.left, rect.top, rect.width(), rect.height())
					.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}

		static int clamp(float c) {
			return Math.max(0, Math.min(255, Math.round(c)));
		}
	}

	@Test
	public void burstOpensTheBurstViewerWithTheFrames() {
		start(false);
		holdBurst(3);
		// Three held frames plus the one in flight make 4 queued frames.
		assertEquals(4, CameraCommon.convertQueue.getCount());
		for (int i = 0; i < 4; i++)
			assertTrue(Arrays.equals(frame(i), CameraCommon.frameData[CameraCommon.convertQueue.indexAt(i)]));
		TextView buffer = camera.findViewById(R.id.labelBuffer);
		assertEquals("3/" + (CameraCommon.allocCount - 1), buffer.getText().toString());
		Intent viewer = shadowOf(camera).getNextStartedActivity();
		assertEquals(BurstShotViewer.class.getName(), viewer.getComponent().getClassName());
		// The viewer is started with CALLED set to true.
		assertTrue(viewer.getBooleanExtra("CALLED", false));
	}

	@Test
	public void burstPressCancelledByTheSystemEndsTheBurst() {
		start(false);
		touch(R.id.BtnBurst, MotionEvent.ACTION_DOWN);
		deliver(0);
		// A system cancel ends the burst as a release does; the next frame completes it.
		touch(R.id.BtnBurst, MotionEvent.ACTION_CANCEL);
		deliver(1);
		idle();
		assertFalse(CameraCommon.burstRunning);
		assertEquals(BurstShotViewer.class.getName(),
				shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapInSelectTenModeTakesTenFrames() {
		start(false);
		// One-touch mode 1 makes a single tap take a burst.
		CameraCommon.oneTouchBurst = 1;
		touch(R.id.BtnBurst, MotionEvent.ACTION_DOWN);
		touch(R.id.BtnBurst, MotionEvent.ACTION_UP);
		int frames = 0;
		while (CameraCommon.burstRunning && frames < 100) deliver(frames++);
		assertEquals(10, frames);
		assertEquals(10, CameraCommon.convertQueue.getCount());
		assertEquals(BurstShotViewer.class.getName(),
				shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoSaveBurstSavesMirroredJpegsWithExifAndThumbnails() throws Exception {
		start(true);
		holdBurst(2);
		// The test waits up to 10 s for the saver thread before checking the folder.
		camera.common.autoSaveThread.join(10000);
		idle();
		File dir = new File(CameraCommon.saveDir);
		String[] saved = dir.list((d, name) -> name.endsWith(".jpg"));
		// Two held frames plus the one in flight give three saved files.
		assertEquals(3, saved.length);
		for (String name : saved) {
			assertTrue(new File(CameraCommon.thumbDir, name).exists());
			// Each saved file has a thumbnail of the same name and EXIF orientation 1.
			assertEquals("1", new ExifInterface(new File(dir, name).getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		}
		assertMirrored(BitmapFactory.decodeFile(new File(dir, saved[0]).getPath()));
		assertTrue(CameraCommon.sourceQueue.isEmpty());
		ImageView gallery = camera.findViewById(R.id.BtnGallery);
		assertEquals(CameraCommon.lastBitmap, ((BitmapDrawable) gallery.getDrawable()).getBitmap());
		// a paused saver resumes on a new thread that reports to the same screen
		camera.common.pauseAutoSave();
		camera.common.resumeAutoSave();
		camera.common.autoSaveThread.join(10000);
		assertTrue(camera.common.autoSaveThread.done);
	}

	@Test
	@Config(shadows = ShadowYuvImage.class)
	public void backCameraBurstIsSavedAndConvertedUnmirroredWithTheDeviceTurn() throws Exception {
		frontFacing = false;
		start(true);
		// The device held upright, as its orientation sensor reports it.
		camera.common.orientationListener.onOrientationChanged(0);
		holdBurst(1);
		camera.common.autoSaveThread.join(10000);
		File[] saved = new File(CameraCommon.saveDir).listFiles((d, name) -> name.endsWith(".jpg"));
		// One held frame plus the one in flight give two files.
		assertEquals(2, saved.length);
		// The file must carry EXIF orientation 6 and keep red on the left.
		assertEquals("6", new ExifInterface(saved[0].getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		assertSides(BitmapFactory.decodeFile(saved[0].getPath()), Color.RED, Color.BLUE);
		// The converter: the long press resets the counts (message 10), GIF rewind converts afresh.
		camera.findViewById(R.id.BtnGifRewind).performLongClick();
		idle();
		camera.findViewById(R.id.BtnGifRewind).performClick();
		camera.common.converterThread.join(10000);
		assertSides(BitmapFactory.decodeByteArray(CameraCommon.frameAux[0], 0, CameraCommon.frameAux[0].length), Color.RED, Color.BLUE);
		// The thumbnail must come out 150 wide by 200 high.
		assertEquals(150, CameraCommon.bitmapSlots[1].getWidth());
		assertEquals(200, CameraCommon.bitmapSlots[1].getHeight());
	}

	@Test
	@Config(shadows = ShadowYuvImage.class)
	public void smallUnturnedBackCameraThumbnailsStayUsable() throws Exception {
		frontFacing = false;
		// A 176 x 144 preview chosen in the size list: its thumbnails are neither scaled nor turned.
		CameraCommon.manualPreviewSize = true;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("PREVIEW_WIDTH", 176).putInt("PREVIEW_HEIGHT", 144).commit();
		start(false);
		assertEquals(176, width);
		holdBurst(1);
		// The first run converts the frames, the second rebuilds the thumbnails from the JPEGs.
		for (int run = 0; run < 2; run++) {
			// Both runs must leave two frames and two live, unrecycled thumbnails.
			camera.findViewById(R.id.BtnGifRewind).performClick();
			camera.common.converterThread.join(10000);
			idle();
			assertEquals(2, CameraCommon.totalCount);
			for (int i = 0; i < 2; i++)
				assertFalse(CameraCommon.bitmapSlots[i].isRecycled());
		}
	}

	@Test
	public void autoSaveBurstThatFillsTheRingIsHandedOverAndSaved() throws Exception {
		start(true);
		touch(R.id.BtnBurst, MotionEvent.ACTION_DOWN);
		int frames = 0;
		while (CameraCommon.burstRunning && frames < 100) deliver(frames++);
		assertEquals(CameraCommon.allocCount - 1, frames);
		camera.common.autoSaveThread.join(30000);
		// Every frame of the full ring must reach the folder.
		assertEquals(frames, new File(CameraCommon.saveDir).list((d, name) -> name.endsWith(".jpg")).length);
	}

	@Test
	public void autoSaveRefusesToStartWithAFullQueue() {
		start(true);
		while (!CameraCommon.sourceQueue.isFull()) CameraCommon.sourceQueue.nextIndex(false);
		touch(R.id.BtnBurst, MotionEvent.ACTION_DOWN);
		assertFalse(CameraCommon.burstRunning);
		// With no free slot, the press must start neither a burst nor a capture.
		assertFalse(camera.capturing);
	}

	@Test
	public void wrappedRingIsHandedOverFromItsOldestFrame() {
		start(true);
		int n = CameraCommon.allocCount;
		// Each slot taken is released again, moving the ring n-2 places, so the next three slots
		// run n-2, n-1, 0: with n=10 they are 8, 9, 0.
		for (int i = 0; i < n - 2; i++) {
			CameraCommon.sourceQueue.nextIndex(false);
			CameraCommon.sourceQueue.poll();
		}
		int[] slots = { CameraCommon.sourceQueue.nextIndex(false), CameraCommon.sourceQueue.nextIndex(false),
				CameraCommon.sourceQueue.nextIndex(false) };
		// The three queued slots are handed over at once, and the saver is then stopped.
		camera.handleShutter();
		camera.common.stopAutoSave();
		assertTrue(CameraCommon.convertQueue.isWrapped());
		assertEquals(3, CameraCommon.convertQueue.getCount());
		for (int i = 0; i < 3; i++) assertEquals(slots[i], CameraCommon.convertQueue.indexAt(i));
		// The last slot must be 0, proving that the hand-over crossed the end of the ring.
		assertEquals(0, slots[2]);
	}

	@Test
	public void gifRewindConvertsTheLastBurstAndOpensTheGifCreator() throws Exception {
		start(false);
		holdBurst(2);
		// The burst viewer's intent is consumed first, so the next started activity is the GIF
		// creator.
		shadowOf(camera).getNextStartedActivity();
		camera.findViewById(R.id.BtnGifRewind).performClick();
		camera.common.converterThread.join(10000);
		idle();
		// Three frames are converted, the first JPEG is mirrored, and the third slot holds a
		// thumbnail.
		assertEquals(3, CameraCommon.totalCount);
		assertMirrored(BitmapFactory.decodeByteArray(CameraCommon.frameAux[0], 0, CameraCommon.frameAux[0].length));
		assertNotNull(CameraCommon.bitmapSlots[2]);
		assertEquals(GIFCreatorFromBuffer.class.getName(),
				shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		// A long press reopens the burst viewer.
		camera.findViewById(R.id.BtnGifRewind).performLongClick();
		idle();
		assertEquals(BurstShotViewer.class.getName(),
				shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gifRewindWithoutABurstShowsTheToast() {
		start(false);
		camera.findViewById(R.id.BtnGifRewind).performClick();
		// With no burst, the toast appears and no activity starts.
		assertEquals(camera.getString(R.string.strNoBurstShots), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(camera).getNextStartedActivity());
	}
}
