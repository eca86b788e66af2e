/*
 * Drives the photo viewer end to end. Each test starts CozyCamera and writes one-colour JPEG or
 * header-only GIF photos into CameraCommon.saveDir. It then clicks the gallery button and builds
 * CozyImgViewer from the intent the camera started. Loads, thumbnails and GIF playback finish off
 * the main thread, so tests poll with waitFor, which sleeps in real time and advances the main
 * looper, and read the displayed bitmap through shown(). freshProcess clears CameraCommon's
 * singleton before each test, and closeViewer pauses a viewer still running.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.zalvora.Common.HImageUtils;
import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The photo viewer's jobs, opened from the camera's gallery button over photos in saveDir. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * The device's GIF decoder (native under Robolectric): reads the size from the GIF header and
	 * plays one second; drawing is left to the framework.
	 */
	@Implements(Movie.class)
	public static class ShadowGifMovie {
		/**
		 * Size and length set by decodeByteArray on the shadow attached to each new Movie.
		 */
		int w, h, ms;

		@Implementation
		protected static Movie decodeByteArray(byte[] d, int off, int len) {
			// Input shorter than 10 bytes, or not starting with GIF, decodes to null.
			if (len < 10 || d[off] != 'G' || d[off + 1] != 'I' || d[off + 2] != 'F')
				return null;
			// The Movie is made through its long-handle constructor by reflection, with a nonzero
			// handle.
			Movie m = ReflectionHelpers.callConstructor(Movie.class,
					ReflectionHelpers.ClassParameter.from(long.class, 1L));
			ShadowGifMovie s = Shadow.extract(m);
			// Width and height are little-endian 16-bit values at bytes 6..7 and 8..9. photo()
			// writes (byte) 24, 0 for a 24-wide GIF, which reads back as 24.
			s.w = (d[off + 6] & 0xff) | (d[off + 7] & 0xff) << 8;
			s.h = (d[off + 8] & 0xff) | (d[off + 9] & 0xff) << 8;
			// Byte 10 carries photo()'s colour argument. 12 gives 12000 ms, and 0 is raised to one
			// second.
			s.ms = 1000 * Math.max(1, d[off + 10]); // this header byte: seconds
			return m;
		}

		@Implementation
		protected int width() {
			return w;
		}

		@Implementation
		protected int height() {
			return h;
		}

		@Implementation
		protected int duration() {
			return ms;
		}

		/**
		 * Every seek reports success and draw paints nothing, so the viewer's player loop runs
		 * without real frames.
		 */
		@Implementation
		protected boolean setTime(int t) {
			return true;
		}

		@Implementation
		protected void draw(Canvas c, float x, float y) {
		}
	}

	/** The framework's centre cut, noting the width of each picture cut to a cell (under 200). */
	@Implements(ThumbnailUtils.class)
	public static class ShadowCellCuts {
		/**
		 * Static, so entries collect across every test that installs this shadow;
		 * aNewThumbnailIsReadScaledDownToItsCell reads the first one.
		 */
		static final ArrayList<Integer> widths = new ArrayList<>();

		/**
		 * Only requests narrower than 200, the gallery cells, are noted. The call goes to the
		 * four-argument overload with no options, because calling the three-argument one from here
		 * would enter this shadow again.
		 */
		@Implementation
		protected static Bitmap extractThumbnail(Bitmap src, int w, int h) {
			if (src != null && w < 200)
				widths.add(src.getWidth());
			return ThumbnailUtils.extractThumbnail(src, w, h, 0);
		}
	}

	/**
	 * The current test's controllers and activities; closeViewer reads viewerCtl and v.
	 */
	ActivityController<CozyCamera> cameraCtl;
	CozyCamera camera;
	ActivityController<CozyImgViewer> viewerCtl;
	CozyImgViewer v;

	/**
	 * External storage is reported as mounted before the camera is set up. thumbDir is created
	 * afterwards because tests look for thumbnails inside it.
	 */
	void startCamera(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cameraCtl = Robolectric.buildActivity(CozyCamera.class, intent).setup();
		camera = cameraCtl.get();
		new File(CameraCommon.thumbDir).mkdirs();
	}

	/** The camera, then photos of one colour each as name:width:height, then the viewer. */
	CozyImgViewer open(String... photos) throws Exception {
		// Each spec such as "A.jpg:40:30" splits on ':' into name, width and height. The colour
		// defaults to 0.
		startCamera(new Intent(Intent.ACTION_MAIN));
		for (String p : photos) {
			String[] f = p.split(":");
			photo(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		}
		return openViewer();
	}

	static File photo(String name, int w, int h) throws Exception {
		return photo(name, w, h, 0);
	}

	/** colour: a still's colour, or a GIF's length in seconds. */
	static File photo(String name, int w, int h, int colour) throws Exception {
		// A still is a JPEG of one flat colour. A GIF is only a 14-byte header: the GIF89a
		// signature, width and height each as a low byte followed by zero, the colour argument as
		// byte 10, then a trailer. Only the low byte of each size is written, so GIF sizes must
		// stay under 256.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		File f = new File(CameraCommon.saveDir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (name.endsWith(".gif")) {
				out.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a', (byte) w, 0, (byte) h, 0, (byte) colour, 0, 0, ';' });
			} else {
				b.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
		}
		return f;
	}

	CozyImgViewer openViewer() throws Exception {
		// The viewer is built from the exact intent the gallery button started, so its extras
		// arrive as in a real launch. The assert fails if the button started anything else.
		camera.findViewById(R.id.BtnGallery).performClick();
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(CozyImgViewer.class.getName(), intent.getComponent().getClassName());
		viewerCtl = Robolectric.buildActivity(CozyImgViewer.class, intent).setup();
		v = viewerCtl.get();
		// Lets the viewer's posted start-up work run before the test inspects it.
		idle();
		return v;
	}

	/** A new process: no shared settings from an earlier test. */
	@org.junit.Before
	public void freshProcess() {
		// Clearing the static instance by reflection makes getInstance build fresh settings. Other
		// statics, such as orientationMode, are not reset here.
		ReflectionHelpers.setStaticField(CameraCommon.class, "instance", null);
	}

	@After
	public void closeViewer() {
		// A viewer still running is paused between tests; one already finishing is left alone.
		if (viewerCtl != null && !v.isFinishing())
			viewerCtl.pause();
	}

	static void idle() {
		// Moves the main looper clock 50 ms ahead and runs every message due in that span,
		// including those posted from background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 150 rounds of a 20 ms real sleep plus 50 ms of looper time, about 3 s of
		// wall clock and 7.5 s of looper time. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Bitmap shown() {
		// Null when the image view holds nothing or a drawable that is not a bitmap, so callers
		// check for null before reading size or pixels.
		return v.imageViewer.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) v.imageViewer.getDrawable()).getBitmap() : null;
	}

	/** The shown photo is w x h (stills are shown turned a quarter). */
	void waitShown(int w, int h) throws InterruptedException {
		// A 40x30 still is therefore awaited as 30x40.
		waitFor(() -> shown() != null && shown().getWidth() == w && shown().getHeight() == h);
	}

	View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * B's stamp is later than A's, so B comes first in the newest-first list.
	 */
	static final String A = "CM260101-100000001.jpg", B = "CM260102-100000001.jpg";

	@Test
	public void browseShowsNewestFirstWithThumbnails() throws Exception {
		open(A + ":40:30", B + ":20:16");
		// B, stored 20x16, shows as 16x20, and its thumbnail exists by the time it is shown.
		assertEquals(Arrays.asList(B, A), v.fileNames);
		waitShown(16, 20);
		assertTrue(new File(CameraCommon.thumbDir, B).exists());
		assertEquals(2, v.gallery.getCount());
		// Choosing the second cell loads A and writes its thumbnail too.
		v.gallery.setSelection(1);
		waitShown(30, 40);
		assertTrue(new File(CameraCommon.thumbDir, A).exists());
	}

	@Test
	public void emptyGalleryOffersToClose() throws Exception {
		// a folder that can't be listed (a file in its place) while a photo is remembered
		startCamera(new Intent(Intent.ACTION_MAIN));
		// Removing the thumbnails and thumbDir, then putting a plain file where saveDir was,
		// leaves a folder that cannot be listed, while selectedFileName still names A.
		for (File f : new File(CameraCommon.thumbDir).listFiles()) f.delete();
		new File(CameraCommon.thumbDir).delete();
		assertTrue(new File(CameraCommon.saveDir).delete() && new File(CameraCommon.saveDir).createNewFile());
		CameraCommon.getInstance().selectedFileName = A;
		openViewer();
		// One second of looper time lets the viewer find no photos and raise its question popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(v.getString(R.string.strEmptyGallery), ((TextView) popup().findViewById(R.id.TextOXQuestion)).getText());
		// OK on the empty-gallery question finishes the viewer.
		popup().findViewById(R.id.BtnOk).performClick();
		idle();
		assertTrue(v.isFinishing());
	}

	@Test
	public void deleteAsksKeepsOnCancelDeletesOnOkAndOffersToCloseWhenEmpty() throws Exception {
		open(A + ":40:30", B + ":20:16");
		waitShown(16, 20);
		v.findViewById(R.id.BtnDelete).performClick();
		idle();
		assertEquals(v.getString(R.string.strDeleteImage), ((TextView) popup().findViewById(R.id.TextOXQuestion)).getText());
		// While the delete question is up, the button frame is hidden. Back closes the question, B
		// stays, and the frame returns.
		assertEquals(View.GONE, v.findViewById(R.id.LayoutBtnFrame).getVisibility());
		CameraJobsTest.pressBack();
		idle();
		assertTrue(new File(CameraCommon.saveDir, B).exists());
		assertEquals(View.VISIBLE, v.findViewById(R.id.LayoutBtnFrame).getVisibility());
		v.findViewById(R.id.BtnDelete).performClick();
		idle();
		// After Cancel, B is still on disk and the viewer moves on to show A, whose thumbnail now
		// exists.
		popup().findViewById(R.id.BtnCancel).performClick();
		idle();
		assertTrue(new File(CameraCommon.saveDir, B).exists());
		waitShown(30, 40);
		assertTrue(new File(CameraCommon.thumbDir, A).exists());
		// OK on the latest popup removes A from both saveDir and thumbDir and leaves B alone in
		// fileNames. One more OK removes B, and the empty-gallery question appears.
		popup().findViewById(R.id.BtnOk).performClick();
		idle();
		assertFalse(new File(CameraCommon.saveDir, A).exists());
		assertFalse(new File(CameraCommon.thumbDir, A).exists());
		assertEquals(Arrays.asList(B), v.fileNames);
		waitShown(16, 20);
		popup().findViewById(R.id.BtnOk).performClick();
		idle();
		assertFalse(new File(CameraCommon.saveDir, B).exists());
		assertEquals(v.getString(R.string.strEmptyGallery), ((TextView) popup().findViewById(R.id.TextOXQuestion)).getText());
		// Cancelling that question keeps the viewer open with its button frame visible.
		popup().findViewById(R.id.BtnCancel).performClick();
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.LayoutBtnFrame).getVisibility());
	}

	@Test
	public void shareOffersThePhotoWithItsType() throws Exception {
		open(A + ":40:30");
		waitShown(30, 40);
		v.findViewById(R.id.BtnViewShare).performClick();
		// Share starts a chooser; the intent inside it has type image/jpeg and, as its stream, the
		// file Uri of A in saveDir.
		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(CameraCommon.saveDir, A)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rotateTurnsAQuarterAndSaveWritesANewPhoto() throws Exception {
		open(A + ":40:30");
		waitShown(30, 40);
		// Rotate turns the shown 30x40 into 40x30 and makes Save visible.
		v.findViewById(R.id.BtnRotate).performClick();
		waitShown(40, 30);
		assertEquals(View.VISIBLE, v.findViewById(R.id.BtnViewSave).getVisibility());
		v.findViewById(R.id.BtnViewSave).performClick();
		// Save confirms with a toast and writes a second JPEG with its own thumbnail. The stored
		// 40x30 is saved a quarter turned, at 30x40, and the new name heads fileNames.
		assertEquals("[CozyCamera] " + v.getString(R.string.strSuccessSave), ShadowToast.getTextOfLatestToast());
		String[] files = new File(CameraCommon.saveDir).list((d, n) -> n.endsWith(".jpg"));
		assertEquals(2, files.length);
		// list() gives no order, so the new photo is whichever of the two names is not A.
		String saved = files[0].equals(A) ? files[1] : files[0];
		assertTrue(new File(CameraCommon.thumbDir, saved).exists());
		Bitmap b = android.graphics.BitmapFactory.decodeFile(CameraCommon.saveDir + "/" + saved);
		assertEquals(30, b.getWidth());
		assertEquals(40, b.getHeight());
		assertEquals(saved, v.fileNames.get(0));
	}

	@Test
	public void effectsPreviewEachEffectShowTheChosenOneAndBackLeaves() throws Exception {
		open(A + ":40:30");
		waitShown(30, 40);
		// Stills show a quarter turned, so three more quarters bring the shown bitmap back to the
		// stored 40x30, whose pixel (3, 3) is compared next.
		for (int i = 0; i < 3; i++) // three quarter turns: the photo as stored, immutable
			v.findViewById(R.id.BtnRotate).performClick();
		waitShown(40, 30);
		int before = shown().getPixel(3, 3);
		v.findViewById(R.id.BtnViewEffect).performClick();
		idle();
		assertEquals(View.GONE, v.gallery.getVisibility());
		assertEquals(View.VISIBLE, v.effectsGallery.getVisibility());
		// The effects strip, with 70 entries, takes the place of the photo strip.
		assertEquals(70, v.effectsGallery.getCount());
		v.effectsGallery.setSelection(61); // invert
		// Invert complements the colour bits and keeps alpha, so XOR with 0x00ffffff gives the
		// expected pixel.
		waitFor(() -> shown() != null && shown().getPixel(3, 3) == (before ^ 0x00ffffff));
		v.findViewById(R.id.BtnViewSave).performClick();
		assertEquals(2, new File(CameraCommon.saveDir).list((d, n) -> n.endsWith(".jpg")).length);
		// The inverted picture is saved as a second JPEG. Back then restores the photo strip and
		// reselects the photo, shown turned again and without the effect.
		v.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, v.gallery.getVisibility());
		assertEquals(View.GONE, v.effectsGallery.getVisibility());
		waitShown(30, 40); // reselected: upright and without the effect
	}

	@Test
	public void colourToneKeepsBrightnessAndEachPaperHasItsOwnColour() throws Exception {
		startCamera(new Intent(Intent.ACTION_MAIN));
		// A flat grey photo makes any tint show up as saturation, while its luma stays comparable
		// with the original.
		photo(A, 40, 30, 0xff727272);
		openViewer();
		waitShown(30, 40);
		for (int i = 0; i < 3; i++) // as stored, so that its pixels can be read
			v.findViewById(R.id.BtnRotate).performClick();
		waitShown(40, 30);
		int grey = shown().getPixel(3, 3);
		v.findViewById(R.id.BtnViewEffect).performClick();
		// Indices 2, 62, 65 and 68 are chosen in turn. Each wait looks for pixel (3, 3) to differ
		// from the previous reading, so an earlier bitmap is never taken for the new one.
		int[] effects = { 2, 62, 65, 68 }, seen = new int[4];
		for (int k = 0; k < 4; k++) {
			v.effectsGallery.setSelection(effects[k]);
			int last = k == 0 ? grey : seen[k - 1];
			waitFor(() -> shown() != null && shown().getPixel(3, 3) != last);
			seen[k] = shown().getPixel(3, 3);
		}
		// The first effect must keep luma within 6 of the grey and raise saturation above 20. The
		// other three must differ pairwise by more than 20 in summed channel distance.
		assertEquals(ViewerEffectsTest.lum(grey), ViewerEffectsTest.lum(seen[0]), 6);
		assertTrue(ViewerEffectsTest.sat(seen[0]) > 20);
		for (int i = 1; i < 4; i++)
			for (int j = i + 1; j < 4; j++)
				assertTrue(Math.abs(Color.red(seen[i]) - Color.red(seen[j])) + Math.abs(Color.green(seen[i]) - Color.green(seen[j]))
						+ Math.abs(Color.blue(seen[i]) - Color.blue(seen[j])) > 20);
	}

	/** Crop on the shown photo opens the crop screen; the request's screen, once it is ready. */
	CropImageActivity cropScreen() throws InterruptedException {
		// Crop starts an activity for result with request code 2 and A's file Uri, and that intent
		// must resolve to CropImageActivity.
		v.findViewById(R.id.BtnCrop).performClick();
		ShadowActivity.IntentForResult req = shadowOf(v).getNextStartedActivityForResult();
		assertEquals(2, req.requestCode);
		assertEquals(Uri.parse("file://" + CameraCommon.saveDir + "/" + A), req.intent.getData());
		assertEquals(CropImageActivity.class.getName(), v.getPackageManager().resolveActivity(req.intent, 0).activityInfo.name);
		// The viewer is paused as if covered, and then the crop screen is built from the same
		// intent. Its private cropView field is read by reflection until it is set.
		viewerCtl.pause();
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, req.intent).setup().get();
		waitFor(() -> ReflectionHelpers.getField(crop, "cropView") != null);
		return crop;
	}

	@Test
	public void cropScreenSavesTheChosenPartAsANewPhotoOrCancels() throws Exception {
		open(A + ":40:30");
		waitShown(30, 40);
		CropImageActivity crop = cropScreen();
		crop.findViewById(com.soundcloud.android.crop.R.id.btn_cancel).performClick();
		// Cancel finishes with RESULT_CANCELED; on resume the list still holds only A.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		viewerCtl.resume();
		idle();
		assertEquals(Arrays.asList(A), v.fileNames);

		crop = cropScreen();
		// The test waits until the crop screen is finishing before reading its result and the file
		// named by cropFileName.
		crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
		CropImageActivity screen = crop;
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		File cropped = new File(CameraCommon.saveDir, v.cropFileName);
		BufferedImage part = ImageIO.read(cropped);
		assertEquals(24, part.getWidth()); // the screen's first choice: 4/5 of the short side, square
		assertEquals(24, part.getHeight());
		viewerCtl.resume();
		idle();
		// After resume the cropped photo is listed first, ahead of A.
		assertEquals(Arrays.asList(cropped.getName(), A), v.fileNames);
	}

	@Test
	@Config(shadows = ShadowGifMovie.class)
	public void gifPlaysAndStopsWhenAnotherPhotoIsPicked() throws Exception {
		open(A + ":40:30", "CM260102-100000001.gif:24:12");
		// The 24x12 GIF has the later stamp, so it shows first, at 12x24. A player thread runs it,
		// and Rotate is hidden.
		waitShown(12, 24);
		Thread player = v.gifThread;
		assertNotNull(player);
		assertEquals(View.GONE, v.findViewById(R.id.BtnRotate).getVisibility());
		v.gallery.setSelection(1);
		waitShown(30, 40);
		// Choosing the still must end the player thread within two seconds and bring Rotate back.
		player.join(2000);
		assertFalse(player.isAlive());
		assertEquals(View.VISIBLE, v.findViewById(R.id.BtnRotate).getVisibility());
	}

	@Test
	@Config(shadows = ShadowGifMovie.class)
	public void aGifPickedAfterALongGifKeepsPlaying() throws Exception {
		startCamera(new Intent(Intent.ACTION_MAIN));
		photo("CM260102-100000001.gif", 24, 12, 12); // 12 s: its player sleeps 120 ms a frame
		photo("CM260101-100000001.gif", 20, 16);
		openViewer();
		waitShown(12, 24);
		// The 12 s GIF is listed first; choosing the other GIF starts a second player thread.
		Thread first = v.gifThread;
		v.gallery.setSelection(1);
		waitShown(16, 20);
		Thread second = v.gifThread;
		// The first player gets two seconds to end. After that, the second must still be running
		// and the bitmap it plays from must not be recycled.
		first.join(2000);
		second.join(300);
		assertTrue(second.isAlive());
		assertFalse(v.sourceBitmap.isRecycled());
	}

	@Test
	@Config(shadows = ShadowCellCuts.class)
	public void aNewThumbnailIsReadScaledDownToItsCell() throws Exception {
		// A 300x240 photo gets a thumbnail file 200 wide. The width noted by ShadowCellCuts must
		// be at most twice the cell width, so the cell was cut from a reduced read of the photo.
		open(A + ":300:240");
		waitFor(() -> !ShadowCellCuts.widths.isEmpty());
		assertEquals(200, android.graphics.BitmapFactory.decodeFile(CameraCommon.thumbDir + "/" + A).getWidth());
		assertTrue(ShadowCellCuts.widths.toString(), ShadowCellCuts.widths.get(0) <= 2 * v.thumbWidth);
	}

	@Test
	public void lyingFlatKeepsTheLayoutOnTheDeviceWhoseAngleIsShifted() throws Exception {
		// Sets the device name the viewer tests for; on this device an upright reading counts as
		// lying on a side.
		ShadowBuild.setDevice("lt03wifikx");
		open(A + ":40:30");
		// With static mode 6 and unknown readings sent to both listeners, the viewer keeps its own
		// mode and leaves CameraCommon.orientationMode unchanged.
		CameraCommon.orientationMode = 6;
		v.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		v.settings.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(1, v.orientationMode); // portrait stays
		assertEquals(6, CameraCommon.orientationMode);
		v.orientationListener.onOrientationChanged(0); // upright reads as a side on this device
		assertEquals(0, v.orientationMode);
		// orientationMode is static and freshProcess clears only the instance, so it is put back
		// to 1 for later tests.
		CameraCommon.orientationMode = 1;
	}

	/** Ten burst frames, one a second across a minute boundary, under a single photo. */
	static String[] burst() {
		// s runs 55..64, so s / 60 and s % 60 give stamps 100055001 up to 100104001, each photo
		// 8x6. The eleventh photo's stamp is earlier, outside the run.
		String[] p = new String[11];
		for (int i = 0; i < 10; i++) {
			int s = 55 + i;
			p[i] = String.format("CM260101-10%02d%02d001.jpg:8:6", s / 60, s % 60);
		}
		p[10] = "CM260101-090000001.jpg:8:6";
		return p;
	}

	@Test
	public void gifButtonAndLongPressHandABurstGroupToTheGifMaker() throws Exception {
		open(burst());
		View gif = v.findViewById(R.id.BtnGIF);
		// The GIF button appears once the burst group is found. A click hands the ten burst names,
		// oldest first, to GIFCreatorFromFiles through settings.pendingFiles; a long click hands
		// all eleven photos.
		waitFor(() -> gif.getVisibility() == View.VISIBLE);
		gif.performClick();
		assertEquals(GIFCreatorFromFiles.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		assertEquals(10, v.settings.pendingFiles.size());
		assertEquals("CM260101-100055001.jpg", v.settings.pendingFiles.get(0));
		assertEquals("CM260101-100104001.jpg", v.settings.pendingFiles.get(9));
		gif.performLongClick();
		assertEquals(GIFCreatorFromFiles.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		assertEquals(11, v.settings.pendingFiles.size());
	}

	@Test
	public void uploadReturnsTheShownPhotoToTheCaller() throws Exception {
		Uri target = Uri.parse("content://caller/out.jpg");
		java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
		// The content resolver's shadow collects whatever is written to the caller's Uri, so the
		// uploaded picture can be decoded afterwards.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(target, received);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, target);
		// The camera starts from an image-capture request with EXTRA_OUTPUT, and the viewer then
		// shows Upload.
		startCamera(capture);
		photo(A, 40, 30);
		openViewer();
		waitShown(30, 40);
		assertEquals(View.VISIBLE, v.findViewById(R.id.BtnUpload).getVisibility());
		v.findViewById(R.id.BtnUpload).performClick();
		// Upload finishes the viewer, sets RESULT_OK on the camera and writes the photo as stored,
		// at 40x30. The camera finishes on its next resume.
		assertTrue(v.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Bitmap b = android.graphics.BitmapFactory.decodeByteArray(received.toByteArray(), 0, received.size());
		assertEquals(40, b.getWidth());
		assertEquals(30, b.getHeight());
		cameraCtl.pause().resume();
		assertTrue(camera.isFinishing());
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void burstGroupsJoinNamesOneSecondApartAcrossMinuteHourAndDay() throws Exception {
		// short names without a time stamp, listed first and last, are stepped over
		open("A.jpg:8:6", "CM260101-235958001.jpg:8:6", "CM260101-235959001.jpg:8:6", "CM260102-000000001.jpg:8:6",
				"CM260102-000001001.gif:8:6", "CM260102-000003001.jpg:8:6", "CM260102-000004001.jpg:8:6", "x.jpg:8:6");
		// Newest first, the list reads: a short name, 000004, 000003, the GIF 000001, 000000,
		// 235959, 235958, the other short name. groupStart is the oldest index in the selected run
		// and groupEnd the newest, so 000000 joins the two earlier-day stamps as 6..4.
		v.gallery.setSelection(4); // 00:00:00, a second after 23:59:59 the day before
		idle();
		assertEquals(6, v.groupStart);
		assertEquals(4, v.groupEnd);
		// 000004 and 000003 form the run 2..1. The next entry is the GIF, two seconds earlier, so
		// the run does not reach it.
		v.gallery.setSelection(1); // 00:00:04, run 00:00:03-04 stops at the GIF
		idle();
		assertEquals(2, v.groupStart);
		assertEquals(1, v.groupEnd);
		v.gallery.setSelection(3); // the GIF ends both runs
		idle();
		assertEquals(3, v.groupStart);
		assertEquals(3, v.groupEnd);
	}

	@Test
	public void invertAndRotateRightAreExact() {
		// A 3x2 picture that includes one half-transparent pixel checks that both operations keep
		// alpha.
		Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		int[] p = { 0xff000000, 0x80ff0000, 0xff00ff00, 0xff0000ff, 0xff123456, 0xffffffff };
		b.setPixels(p, 0, 3, 0, 0, 3, 2);
		Bitmap r = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
		// ROTATERIGHT fills the 2x3 target so that target (x, y) equals source (y, 1 - x). Target
		// (0, 0) is source (0, 1), 0xff0000ff, and target (1, 0) is source (0, 0).
		HImageUtils.ROTATERIGHT(b, r);
		int[] q = new int[6];
		r.getPixels(q, 0, 2, 0, 0, 2, 3);
		assertArrayEquals(new int[] { 0xff0000ff, 0xff000000, 0xff123456, 0x80ff0000, 0xffffffff, 0xff00ff00 }, q);
		// INVERT changes b in place, complementing each colour channel and keeping alpha:
		// 0x80ff0000 becomes 0x8000ffff and 0xff123456 becomes 0xffedcba9.
		HImageUtils.INVERT(b);
		b.getPixels(q, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(new int[] { 0xffffffff, 0x8000ffff, 0xffff00ff, 0xffffff00, 0xffedcba9, 0xff000000 }, q);
	}
}
