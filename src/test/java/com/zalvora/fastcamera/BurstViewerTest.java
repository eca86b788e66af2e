/*
 * Drives the whole burst flow. open registers the cameras and writes the preferences, holds the
 * burst button while four patterned preview frames go through the shadow camera, and then starts
 * the viewer with the intent the camera activity produced. Tests then act on the viewer and check
 * its fields, the saved JPEGs and thumbnails, and collages, telling frames apart by nearest-colour
 * sampling. Conversion, save-all and collage work finish off the main thread, so waitFor idles the
 * main looper until a condition holds.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * The burst viewer as the app opens it: the real CozyCamera (front camera, select mode) takes a
 * burst of four frames of a known NV21 pattern, and BurstShotViewer starts with the intent the
 * camera sends. Frame k has its top half in colour k (red, green, blue, yellow) and its bottom
 * half white. Robolectric's default graphics neither draw onto a Canvas nor turn pixels with a
 * Matrix, so two shadows below do the device's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BurstViewerTest.DrawingCanvas.class, BurstViewerTest.TurningBitmap.class })
public class BurstViewerTest {

	// Each row is one frame's colour. Column 0 is written as luma, column 2 as the first byte and
	// column 1 as the second byte of every chroma pair. Rows 0 to 3 match RGB entries 0 to 3.
	static final int[][] YUV = { { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 }, { 210, 16, 146 } };
	// These are the reference colours colour() compares pixels against. Entry 4 is the white of
	// every frame's lower half.
	static final int[] RGB = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xffffff };
	static final int WHITE = 4;

	ActivityController<CozyCamera> cameraController;
	CozyCamera camera;
	ActivityController<BurstShotViewer> controller;
	BurstShotViewer viewer;

	// collageType is stored as the COLLAGE_TYPE preference before the camera starts. A default
	// back camera takes id 0 so the front one gets id 1.
	void open(Intent cameraIntent, int collageType) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		// The camera activity reads these preferences when it starts, so they are committed before
		// it is built. NEED_FIRST_HELP false keeps the first-run help popup away.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("FRONT_CAMERA", true).putBoolean("AUTO_SAVE", false)
				.putBoolean("NEED_FIRST_HELP", false).putInt("RUN_COUNT", 1).putInt("COLLAGE_TYPE", collageType).commit();
		cameraController = Robolectric.buildActivity(CozyCamera.class, cameraIntent).setup();
		camera = cameraController.get();
		// Runs the work the camera posted during setup, so its camera and preview are ready before
		// frames arrive.
		idle();
		ShadowCamera device = shadowOf(camera.cameraHolder.camera);
		View burst = camera.findViewById(R.id.BtnBurst);
		touch(burst, MotionEvent.ACTION_DOWN);
		for (int k = 0; k < 4; k++) {
			// The button is released before the fourth frame is delivered, so the burst holds
			// exactly four frames, as the strip count later asserts.
			if (k == 3)
				touch(burst, MotionEvent.ACTION_UP);
			device.invokePreviewCallback(frame(k));
			idle();
		}
		Intent intent = shadowOf(camera).getNextStartedActivity();
		// The camera is paused and stopped, as it would be when the viewer covers it.
		cameraController.pause().stop();
		controller = Robolectric.buildActivity(BurstShotViewer.class, intent).setup();
		viewer = controller.get();
		// The viewer converts the frames while its progress dialog shows, and tests begin only
		// once the dialog is gone.
		waitFor(() -> !viewer.progressDialog.isShowing());
	}

	void open() {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
	}

	@After
	public void close() {
		// This runs after every test, including ones that failed before open finished, hence the
		// null checks.
		if (controller != null)
			controller.pause().stop().destroy();
		// Finishing makes the camera's pause release the shared burst state (its destroy would
		// end the process).
		if (camera != null && !camera.isFinishing()) {
			camera.finish();
			cameraController.restart().start().resume().pause();
		}
	}

	static void touch(View v, int action) {
		// The event goes straight to the view's touch listener at (1, 1) and skips view dispatch,
		// so the burst button must have a listener set.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
		shadowOf(v).getOnTouchListener().onTouch(v, e);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) {
		// Gives up after ten seconds of wall time. Each round idles the main looper first, so
		// results posted back from background work are delivered before the condition is read.
		long end = System.currentTimeMillis() + 10000;
		while (idleAnd(done) == false) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			SystemClock.sleep(10);
		}
	}

	static boolean idleAnd(BooleanSupplier done) {
		idle();
		return done.getAsBoolean();
	}

	/** NV21 of the preview size: top half in colour k, bottom half white. */
	byte[] frame(int k) {
		int w = CameraCommon.previewWidth, h = CameraCommon.previewHeight;
		// NV21 holds w*h luma bytes plus w*h/2 interleaved chroma bytes, one pair for each 2x2
		// block.
		byte[] f = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			f[i] = (byte) (i < w * h / 2 ? YUV[k][0] : 235);
		for (int i = w * h; i < f.length; i += 2) {
			// The chroma plane has h/2 rows of w bytes, so its first w*h/4 bytes cover the image's
			// top half. For a 4x2 frame, luma bytes 0 to 3 take colour k and chroma starts at byte
			// 8. Only the pair at 8 is coloured; the pair at 10 is white.
			boolean top = i - w * h < w * h / 4;
			f[i] = (byte) (top ? YUV[k][2] : 128);
			f[i + 1] = (byte) (top ? YUV[k][1] : 128);
		}
		return f;
	}

	/** Index into RGB of the reference colour nearest to the pixel. */
	static int colour(Bitmap b, int x, int y) {
		// Uses squared distance over red, green and blue (shifts 16, 8 and 0) and ignores alpha.
		// The strict less-than keeps the lower index on a tie. For example, 0xfff0f0f0 is 675 from
		// white and far from every other entry, so it maps to 4.
		int p = b.getPixel(x, y), best = 0, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < RGB.length; i++) {
			int dist = 0;
			for (int s = 0; s <= 16; s += 8) {
				int d = ((p >> s) & 0xff) - ((RGB[i] >> s) & 0xff);
				dist += d * d;
			}
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	/** A saved frame: preview size, colour k on top, white below. */
	static void assertFrame(Bitmap b, int k) {
		// Saved frames keep the preview's width and height, not the turned size the viewer shows.
		assertEquals(CameraCommon.previewWidth, b.getWidth());
		assertEquals(CameraCommon.previewHeight, b.getHeight());
		// Samples the middle column a quarter and three quarters of the way down, well inside the
		// coloured half and the white half.
		assertEquals(k, colour(b, b.getWidth() / 2, b.getHeight() / 4));
		assertEquals(WHITE, colour(b, b.getWidth() / 2, b.getHeight() * 3 / 4));
	}

	static List<String> savedFiles() {
		String[] names = new File(CameraCommon.saveDir).list((d, name) -> name.endsWith(".jpg"));
		List<String> list = new ArrayList<>(Arrays.asList(names));
		// The save-all test pairs the k-th name in this sorted order with frame k.
		list.sort(null);
		return list;
	}

	static Bitmap decode(String name) throws Exception {
		byte[] jpeg = Files.readAllBytes(new File(CameraCommon.saveDir, name).toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** Picks frame k in the strip and waits until it is shown large. */
	void select(int k) {
		viewer.gallery.setSelection(k);
		// The shown image is turned 90 degrees clockwise, so the frame's coloured top lies on the
		// right. The point at three quarters of the width and half the height has colour k only
		// once frame k is displayed.
		waitFor(() -> viewer.shownBitmap != null && colour(viewer.viewController.getBitmap(),
				viewer.shownBitmap.getWidth() * 3 / 4, viewer.shownBitmap.getHeight() / 2) == k);
	}

	@Test
	public void convertsTheBurstIntoTheStripAndShowsTheSelectedFrameTurned() {
		open();
		assertEquals(4, viewer.gallery.getAdapter().getCount());
		// Started from the launcher rather than by a capture intent, the viewer hides both the
		// count-down label and the upload button.
		assertEquals(View.GONE, viewer.countDownLabel.getVisibility());
		assertEquals(View.GONE, viewer.uploadButton.getVisibility());
		select(0);
		// Selecting 0 and then 2 shows that the large view follows the strip, not just the first
		// frame.
		select(2);
		assertEquals(2, viewer.selectedIndex);
		// Turned by 90 degrees clockwise: the top of the frame is on the right.
		Bitmap shown = viewer.viewController.getBitmap();
		// After the turn, the shown width is the frame's height.
		assertEquals(CameraCommon.previewHeight, shown.getWidth());
		assertEquals(WHITE, colour(shown, shown.getWidth() / 4, shown.getHeight() / 2));
	}

	@Test
	public void saveSavesTheSelectedFrameUnturned() throws Exception {
		open();
		select(1);
		List<String> before = savedFiles();
		// The save happens within the click: the new file, its thumbnail and the toast are all
		// checked without waiting.
		viewer.findViewById(R.id.BtnBurstSave).performClick();
		List<String> files = savedFiles();
		// Only files that appeared during the click count, so photos left by earlier tests don't
		// matter.
		files.removeAll(before);
		assertEquals(1, files.size());
		assertFrame(decode(files.get(0)), 1);
		assertTrue(new File(CameraCommon.thumbDir, files.get(0)).exists());
		assertEquals(viewer.getString(R.string.strSuccessSave), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveAllSavesEveryFrameCountingDownAndCanRunAgain() throws Exception {
		open();
		List<String> before = savedFiles();
		View saveAll = viewer.findViewById(R.id.BtnBurstSaveAll);
		saveAll.performClick();
		assertTrue(viewer.progressDialog.isShowing());
		assertEquals(View.VISIBLE, viewer.countDownLabel.getVisibility());
		// The label starts at the number of frames still to save, which is 4 here.
		assertEquals("4", viewer.countDownLabel.getText().toString());
		waitFor(() -> viewer.saveAllTask == null);
		assertFalse(viewer.progressDialog.isShowing());
		assertEquals(View.GONE, viewer.countDownLabel.getVisibility());
		List<String> files = savedFiles();
		files.removeAll(before);
		assertEquals(4, files.size());
		for (int k = 0; k < 4; k++) {
			assertFrame(decode(files.get(k)), k);
			assertTrue(new File(CameraCommon.thumbDir, files.get(k)).exists());
		}
		// Save All works again, and the image updates go on.
		saveAll.performClick();
		// A new task exists right after the second click, so the first run left nothing that
		// blocks another.
		assertNotNull(viewer.saveAllTask);
		waitFor(() -> viewer.saveAllTask == null);
		select(3);
	}

	/** Draws a bitmap into a rectangle of the canvas's bitmap (the device's part). */
	@Implements(Canvas.class)
	public static class DrawingCanvas extends ShadowLegacyCanvas {
		/**
		 * Set only by the Canvas(Bitmap) constructor; drawBitmap paints into it.
		 */
		Bitmap target;

		@Implementation
		@Override
		protected void __constructor__(Bitmap bitmap) {
			super.__constructor__(bitmap);
			target = bitmap;
		}

		@Implementation
		@Override
		protected void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
			// Scales the whole source into dst by nearest neighbour and ignores src. For example,
			// an 8-pixel-wide source drawn into a 4-pixel-wide dst reads source x = (x - left) * 8
			// / 4, so columns 0, 2, 4 and 6.
			for (int y = dst.top; y < dst.bottom; y++)
				for (int x = dst.left; x < dst.right; x++)
					target.setPixel(x, y, b.getPixel((x - dst.left) * b.getWidth() / dst.width(),
							(y - dst.top) * b.getHeight() / dst.height()));
		}
	}

	/** Fills a bitmap made with a Matrix from its source's pixels (the device's part). */
	@Implements(Bitmap.class)
	public static class TurningBitmap extends ShadowLegacyBitmap {
		@Implementation
		protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
			// The legacy shadow supplies a bitmap of the right size. When it returns the source
			// itself, or there is no matrix, no pixels need moving.
			Bitmap b = ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
			if (b == src || m == null)
				return b;
			RectF r = new RectF(0, 0, w, h);
			// The mapped rectangle gives the output's offset: output pixel (px, py) sits at (px +
			// r.left, py + r.top) in matrix space, and its centre is mapped back through the
			// inverse.
			m.mapRect(r);
			Matrix inverse = new Matrix();
			m.invert(inverse);
			float[] v = new float[9];
			inverse.getValues(v);
			for (int py = 0; py < b.getHeight(); py++)
				for (int px = 0; px < b.getWidth(); px++) {
					float dx = px + r.left + 0.5f, dy = py + r.top + 0.5f;
					// Only the affine part of the inverse is used. The source point is floored,
					// clamped into the w x h region and shifted by (x, y). For example, turning a
					// 4x2 source by 90 degrees gives r spanning x -2..0 and y 0..4. Output (0, 0)
					// has centre (-1.5, 0.5), which maps back to (0.5, 1.5), so it takes source
					// pixel (0, 1), the bottom-left one.
					int sx = (int) Math.floor(v[0] * dx + v[1] * dy + v[2]);
					int sy = (int) Math.floor(v[3] * dx + v[4] * dy + v[5]);
					b.setPixel(px, py, src.getPixel(x + Math.min(Math.max(sx, 0), w - 1), y + Math.min(Math.max(sy, 0), h - 1)));
				}
			return b;
		}
	}

	@Test
	public void longPressCyclesTheCollageGridAndTheCollageIsSavedInIt() throws Exception {
		// Starting with collage type 2, the button first shows the 4x4 icon, and long presses
		// cycle the type through 0, 1 and back to 2.
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 2);
		View collage = viewer.findViewById(R.id.BtnSaveCollage);
		int[] icons = { R.drawable.img_btn_2x2, R.drawable.img_btn_3x3, R.drawable.img_btn_4x4 };
		assertEquals(icons[2], shadowOf(viewer.collageButton.getDrawable()).getCreatedFromResId());
		for (int type = 0; type < 3; type++) {
			assertTrue(collage.performLongClick());
			assertEquals(type, CameraCommon.collageType);
			assertEquals(icons[type], shadowOf(viewer.collageButton.getDrawable()).getCreatedFromResId());
			List<String> before = savedFiles();
			collage.performClick();
			// The collage is built off the main thread, so the test waits until the viewer clears
			// its task.
			waitFor(() -> viewer.collageTask == null);
			assertFalse(viewer.progressDialog.isShowing());
			List<String> files = savedFiles();
			files.removeAll(before);
			assertEquals(1, files.size());
			assertTrue(new File(CameraCommon.thumbDir, files.get(0)).exists());
			Bitmap b = decode(files.get(0));
			// The collage keeps the preview's width.
			assertEquals(CameraCommon.previewWidth, b.getWidth());
			// n x n cells, cell c showing frame c * 4 / (n * n), each with its top half coloured.
			int n = type + 2, w = b.getWidth() / n, h = b.getHeight() / n;
			for (int c = 0; c < n * n; c++) {
				// For n = 3, cell 4 shows frame 16 / 9 = 1 and cell 8 shows frame 32 / 9 = 3. Each
				// cell is sampled in its centre column, a quarter and three quarters of the way
				// down.
				int x = c % n * w + w / 2, y = c / n * h;
				assertEquals("cell " + c + " of " + n, c * 4 / (n * n), colour(b, x, y + h / 4));
				assertEquals(WHITE, colour(b, x, y + h * 3 / 4));
			}
		}
	}

	@Test
	public void gifAndGalleryButtonsOpenTheirScreens() {
		open();
		viewer.findViewById(R.id.BtnAnimatedGIF).performClick();
		assertEquals(GIFCreatorFromBuffer.class.getName(),
				shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		viewer.findViewById(R.id.BtnGallery).performClick();
		Intent gallery = shadowOf(viewer).getNextStartedActivity();
		assertEquals(CozyImgViewer.class.getName(), gallery.getComponent().getClassName());
		// The gallery screen is started with the CALLED extra set to true.
		assertTrue(gallery.getBooleanExtra("CALLED", false));
	}

	@Test
	public void uploadWritesTheFrameToTheCallersUriAndTheCameraFinishesWithOk() {
		Uri output = Uri.parse("content://caller/picture.jpg");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The shadow resolver sends anything written to this URI into the byte stream, so the test
		// can read back the JPEG.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, written);
		// A capture intent with an output URI makes the viewer show its upload button.
		open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), 0);
		assertEquals(View.VISIBLE, viewer.uploadButton.getVisibility());
		select(2);
		viewer.uploadButton.performClick();
		// Upload writes frame 2 unturned at preview size and finishes the viewer, and the camera's
		// result becomes OK.
		assertTrue(viewer.isFinishing());
		byte[] jpeg = written.toByteArray();
		assertFrame(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), 2);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// Once the camera is brought back to the front, it finishes itself.
		cameraController.restart().start().resume();
		assertTrue(camera.isFinishing());
		cameraController.pause().stop();
	}

	@Test
	public void buttonsTurnWithTheDevice() {
		open();
		// A reading of 90 gives orientation 0 and popup layout 0 and turns every button to 90
		// degrees. A reading of 0 gives orientation 1 and turns them back to 0, within half a
		// degree.
		viewer.orientationListener.onOrientationChanged(90);
		assertEquals(0, viewer.orientation);
		assertEquals(0, CameraCommon.popupLayoutType);
		for (View v : viewer.buttons())
			assertEquals(90f, endAngle(v), 0.5f);
		viewer.orientationListener.onOrientationChanged(0);
		assertEquals(1, viewer.orientation);
		for (View v : viewer.buttons())
			assertEquals(0f, endAngle(v), 0.5f);
	}

	/** The angle a view's animation leaves it at. */
	static float endAngle(View v) {
		Animation a = v.getAnimation();
		// A 10x10 view in a 10x10 parent, so a pivot at the middle lies at (5, 5).
		a.initialize(10, 10, 10, 10);
		Transformation t = new Transformation();
		// The call at time 0 starts the animation, and the call far past any duration yields its
		// final transformation.
		a.getTransformation(0, t);
		a.getTransformation(100000, t);
		// (10, 5) lies straight to the right of the middle, so its angle after the transform is
		// the turn. For example, a 90-degree turn about (5, 5) moves it to (5, 10), and atan2(5,
		// 0) is 90.
		float[] p = { 10, 5 };
		t.getMatrix().mapPoints(p);
		return (float) Math.toDegrees(Math.atan2(p[1] - 5, p[0] - 5));
	}
}
