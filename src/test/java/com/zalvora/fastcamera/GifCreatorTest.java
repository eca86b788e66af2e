/*
 * Drives the two GIF-making activities the way the app opens them, then checks the files they
 * write and the GifEncoder underneath. setUp points CameraCommon.saveDir at a temporary folder,
 * and tearDown restores it and clears totalCount. Frames are planted as solid bitmaps in
 * CameraCommon.bitmapSlots or as PNG files listed in pendingFiles. Background work is awaited by
 * joining the activity's worker thread and pumping the main looper with until. Written GIFs are
 * read back with the JDK's ImageIO reader through decode, which returns size, delay and centre
 * pixel per frame and the loop count.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvora.Common.GifEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The two GIF makers, run as the app opens them, and the encoder they write with. */
@RunWith(RobolectricTestRunner.class)
public class GifCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String saveDirWas;

	@Before
	public void setUp() {
		// The singleton is created before saveDir is read, so setting up the instance does not
		// overwrite the temporary folder chosen on the next line.
		CameraCommon.getInstance();
		saveDirWas = CameraCommon.saveDir;
		CameraCommon.saveDir = tmp.getRoot().getAbsolutePath();
	}

	@After
	public void tearDown() {
		CameraCommon.saveDir = saveDirWas;
		CameraCommon.totalCount = 0;
	}

	/**
	 * The red, green and blue channels differ for each index, so a frame can be identified from
	 * one pixel. For example, colour(2) has red 60, green 190 and blue 60.
	 */
	static int colour(int i) {
		return 0xff000000 | (30 * i) << 16 | (250 - 30 * i) << 8 | 60;
	}

	static Bitmap solid(int w, int h, int argb) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(argb);
		return b;
	}

	/** Runs the main looper until cond holds (5 s at most). */
	static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Up to 500 rounds of idling plus a 10 ms sleep give the worker threads time to post. The
		// final assertTrue turns a timeout into a test failure.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(cond.getAsBoolean());
	}

	static boolean progressShowing() {
		// The most recent dialog is taken to be the save or load progress dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	static void tapFrame(Gallery gallery, int pos) {
		gallery.performItemClick(null, pos, pos);
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Exactly one GIF must exist in the folder. Its name must match CM, six digits, a dash, nine
	 * digits.
	 */
	File onlyGif() {
		File[] gifs = tmp.getRoot().listFiles((d, n) -> n.endsWith(".gif"));
		assertEquals(1, gifs.length);
		assertTrue(gifs[0].getName().matches("CM\\d{6}-\\d{9}\\.gif"));
		return gifs[0];
	}

	/** Decodes with the JDK's reader: per frame {width, height, delay, centre pixel}; loop[0] = loop count. */
	static int[][] decode(byte[] gif, int[] loop) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif));
		reader.setInput(in);
		int n = reader.getNumImages(true);
		int[][] frames = new int[n][];
		for (int i = 0; i < n; i++) {
			java.awt.image.BufferedImage img = reader.read(i);
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			frames[i] = new int[] { img.getWidth(), img.getHeight(), Integer.parseInt(gce.getAttribute("delayTime")),
					img.getRGB(img.getWidth() / 2, img.getHeight() / 2) };
			IIOMetadataNode app = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
			// loop[0] keeps the caller's value when the first frame has no application extension.
			// The loop count is the little-endian 16-bit value after the sub-block id. A count of
			// 0 means repeat forever.
			if (i == 0 && app != null) {
				byte[] data = (byte[]) app.getUserObject();
				assertEquals("NETSCAPE", app.getAttribute("applicationID"));
				loop[0] = (data[1] & 0xff) | (data[2] & 0xff) << 8;
			}
		}
		return frames;
	}

	static byte[] read(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void gifFromBurstFrames() throws Exception {
		for (int i = 0; i < 6; i++)
			CameraCommon.bitmapSlots[i] = solid(40, 30, colour(i));
		CameraCommon.totalCount = 6;
		ActivityController<GIFCreatorFromBuffer> ctl = Robolectric.buildActivity(GIFCreatorFromBuffer.class).setup();
		GIFCreatorFromBuffer a = ctl.get();
		Gallery gallery = a.findViewById(R.id.GalleryFrames);
		assertEquals(6, gallery.getAdapter().getCount());

		// Tapping frame 1 opens the popup and Start marks it. Frame 5 is then tapped and backed
		// out of, which must clear selectedPosition to -1 without setting anything. Finally frame
		// 4 is made the end, giving range 1..4.
		tapFrame(gallery, 1);
		assertTrue(popup().isShowing());
		a.btnStart.performClick();
		assertFalse(popup().isShowing());
		tapFrame(gallery, 5);
		CameraJobsTest.pressBack();
		assertFalse(popup().isShowing());
		assertEquals(-1, a.selectedPosition);
		tapFrame(gallery, 4);
		a.btnEnd.performClick();
		assertEquals(1, a.startFrameIndex);
		assertEquals(4, a.endFrameIndex);

		// Progress 4 reads as 50 ms and is written as a delay of 5 hundredths. Skipping one frame,
		// reversed, turns the range 1..4 into frames 4 and 2.
		a.delayBar.setProgress(4);
		a.skipFramesBar.setProgress(1);
		assertEquals("50 ms", a.delayText.getText().toString());
		assertEquals("1 frame(s)", a.skipFramesText.getText().toString());
		a.findViewById(R.id.BtnDirection).performClick();
		assertEquals(R.drawable.img_btn_reverse, shadowOf(((ImageView) a.btnDirection).getDrawable()).getCreatedFromResId());

		a.btnPreview.performClick();
		assertEquals("Stop", a.btnPreview.getText().toString());
		ImageView preview = a.findViewById(R.id.ImgGifPreview);
		// The preview is known to be running once it shows frame 2's colour. Pressing the button
		// again must bring back Preview and the gallery.
		until(() -> preview.getDrawable() != null
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0) == colour(2));
		a.btnPreview.performClick();
		until(() -> "Preview".equals(a.btnPreview.getText().toString()));
		assertEquals(View.VISIBLE, a.layoutGallery.getVisibility());

		a.saveButton.performClick();
		assertTrue(progressShowing());
		assertEquals("2", a.labelCountDown.getText().toString()); // frames 4 and 2
		// After the worker ends, its queued countdown messages are run one by one until the label
		// reaches 0.
		a.worker.join(5000);
		for (int i = 0; i < 5 && !"0".equals(a.labelCountDown.getText().toString()); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("0", a.labelCountDown.getText().toString());
		long t0 = System.nanoTime();
		until(() -> !progressShowing() && a.labelCountDown.getVisibility() == View.GONE);
		assertTrue(System.nanoTime() - t0 < 900_000_000L); // the finished save does not hold up the UI thread

		int[] loop = { -1 };
		int[][] frames = decode(read(onlyGif()), loop);
		assertEquals(0, loop[0]);
		assertEquals(2, frames.length); // reverse 4, 2
		assertEquals(40, frames[0][0]);
		assertEquals(30, frames[0][1]);
		assertEquals(5, frames[0][2]);
		assertEquals(colour(4), frames[0][3]);
		assertEquals(colour(2), frames[1][3]);

		// Robolectric's legacy graphics turn a bitmap's size but not its pixels.
		a.findViewById(R.id.BtnRotate).performClick();
		until(() -> !progressShowing());
		for (int i = 0; i < 6; i++)
			assertEquals(30, CameraCommon.bitmapSlots[i].getWidth());
		ctl.pause().stop().destroy();
	}

	@Test
	public void cancelledOrUnwritableSaveEnds() throws Exception {
		// Tiny 16x12 frames keep this test's two saves quick.
		for (int i = 0; i < 6; i++)
			CameraCommon.bitmapSlots[i] = solid(16, 12, colour(i));
		CameraCommon.totalCount = 6;
		ActivityController<GIFCreatorFromBuffer> ctl = Robolectric.buildActivity(GIFCreatorFromBuffer.class).setup();
		GIFCreatorFromBuffer a = ctl.get();
		// The writer reads the delay bar first; holding the bar keeps it waiting until the cancel.
		synchronized (a.delayBar) {
			a.saveButton.performClick();
			// Waits until the worker thread is stuck on the held delayBar monitor, so the cancel
			// lands mid-save. After the cancel, the file must hold a single frame.
			while (a.worker.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			ShadowDialog.getLatestDialog().cancel();
			ShadowLooper.idleMainLooper();
			assertFalse(progressShowing());
		}
		a.worker.join(5000);
		until(() -> a.labelCountDown.getVisibility() == View.GONE);
		assertEquals(1, decode(read(onlyGif()), new int[1]).length);

		ShadowLooper.idleMainLooper(); // the stopped save's own 3, 5 and 4
		// Making saveDir an existing file makes writing fail. The test only requires the dialog
		// and countdown to go away afterwards.
		CameraCommon.saveDir = tmp.newFile().getPath(); // a file, not a folder
		a.saveButton.performClick();
		a.worker.join(5000);
		until(() -> !progressShowing() && a.labelCountDown.getVisibility() == View.GONE);
		ctl.pause().stop().destroy();
	}

	@Test
	public void gifFromSavedFiles() throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// Files are named for indices 4 down to 0 and listed in that order. The GIF must follow
		// the list order, so frame i carries colour(4 - i).
		for (int i = 4; i >= 0; i--) {
			String name = "CM000000-00000000" + i + ".png";
			try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name))) {
				solid(20, 10, colour(i)).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			names.add(name);
		}
		CameraCommon.getInstance().pendingFiles = names;
		ActivityController<GIFCreatorFromFiles> ctl;
		// Holding the main queue keeps the loader's first countdown message back until the screen is up.
		synchronized (Looper.getMainLooper().getQueue()) {
			ctl = Robolectric.buildActivity(GIFCreatorFromFiles.class).setup();
			assertTrue(progressShowing());
		}
		GIFCreatorFromFiles a = ctl.get();
		// Waits until the loader has put something on the main queue, then runs just that first
		// message, the countdown of 5.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("5", a.labelCountDown.getText().toString());
		until(() -> !progressShowing());
		assertEquals(5, ((Gallery) a.findViewById(R.id.GalleryFrames)).getAdapter().getCount());
		assertEquals(20, CameraCommon.bitmapSlots[0].getWidth());

		a.findViewById(R.id.BtnSave).performClick();
		assertEquals("5", a.labelCountDown.getText().toString());
		a.worker.join(5000);
		long t0 = System.nanoTime();
		until(() -> !progressShowing() && a.labelCountDown.getVisibility() == View.GONE);
		assertTrue(System.nanoTime() - t0 < 900_000_000L);
		int[] loop = { -1 };
		int[][] frames = decode(read(onlyGif()), loop);
		assertEquals(0, loop[0]);
		assertEquals(5, frames.length); // forward 0..4, both ends
		assertEquals(20, frames[0][0]);
		assertEquals(10, frames[0][1]);
		// The written delay is one more than the bar's progress, in hundredths of a second.
		assertEquals(1 + a.delayBar.getProgress(), frames[0][2]);
		for (int i = 0; i < 5; i++)
			assertEquals(colour(4 - i), frames[i][3]);
		// With no store app installed the promo tap does nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.BtnAd).performClick();
		ctl.pause().stop().destroy();
	}

	@Test
	public void adButtonOpensTheStorePage() {
		// With no frames, the buffer activity opens on an empty gallery.
		CameraCommon.totalCount = 0;
		ActivityController<GIFCreatorFromBuffer> ctl = Robolectric.buildActivity(GIFCreatorFromBuffer.class).setup();
		ctl.get().findViewById(R.id.BtnAd).performClick();
		Intent next = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://details?id=com.example.promotedapp", next.getDataString());
		// The second tap repeats the check with no activity to receive the intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ctl.get().findViewById(R.id.BtnAd).performClick();
		ctl.pause().stop().destroy();
	}

	@Test
	public void encoderColourTableAndLzw() throws Exception {
		// 256 colours in noise: the table is exact, and the LZW table fills and restarts often.
		Random rnd = new Random(7);
		int[] pal = new int[256];
		for (int i = 0; i < 256; i++)
			pal[i] = 0xff000000 | rnd.nextInt(0x1000000);
		int w = 160, h = 120;
		int[] noise = new int[w * h];
		for (int i = 0; i < noise.length; i++)
			noise[i] = pal[rnd.nextInt(256)];
		// A smooth gradient with 19200 colours: reduced to a 256-entry table, close to the source.
		int[] grad = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				grad[y * w + x] = 0xff000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | ((x + y) * 255 / (w + h));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder enc = new GifEncoder();
		// The repeat of 3 must come back as the loop count. A delay of 120 ms must be stored as 12
		// hundredths.
		enc.setRepeat(3);
		enc.setDelay(120);
		enc.start(out);
		enc.addFrame(Bitmap.createBitmap(noise, w, h, Bitmap.Config.ARGB_8888));
		enc.addFrame(Bitmap.createBitmap(grad, w, h, Bitmap.Config.ARGB_8888));
		enc.finish();

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(2, reader.getNumImages(true));
		int[] loop = new int[1];
		int[][] info = decode(out.toByteArray(), loop);
		assertEquals(3, loop[0]);
		assertEquals(12, info[1][2]);
		java.awt.image.BufferedImage first = reader.read(0), second = reader.read(1);
		// The noise uses exactly 256 colours, so every pixel must decode unchanged.
		for (int i = 0; i < noise.length; i++)
			assertEquals(noise[i], first.getRGB(i % w, i / w));
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
		assertEquals("256", ((IIOMetadataNode) root.getElementsByTagName("LocalColorTable").item(0)).getAttribute("sizeOfLocalColorTable"));
		long total = 0;
		for (int i = 0; i < grad.length; i++) {
			int got = second.getRGB(i % w, i / w);
			// For the gradient, each channel may be off by at most 24. The mean error over all
			// channels must stay under 6.
			for (int s = 0; s <= 16; s += 8) {
				int e = Math.abs((got >> s & 0xff) - (grad[i] >> s & 0xff));
				assertTrue(e <= 24);
				total += e;
			}
		}
		assertTrue(total < 6 * 3 * grad.length);
	}
}
