/*
 * Checks three parts of burst shooting against fixed inputs: the ring of frame slots that
 * BurstQueue hands out and polls, the camera holder's choice of preview size for a screen, and the
 * native NV21-to-RGB conversion with and without mirroring. Each test stands alone. The size test
 * opens and releases a shadow camera only so it can build Camera.Size objects.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;

import com.zalvora.Common.BurstQueue;
import com.zalvora.Common.HImageUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules burst shooting rests on: the frame ring, the preview size, the NV21 converter. */
@RunWith(RobolectricTestRunner.class)
public class BurstRulesTest {

	@Test
	public void ringFillsToCapacityLessOneThenWrapsAfterPolls() {
		BurstQueue q = new BurstQueue();
		// With capacity 6, only five slots are handed out before the ring counts as full, so one
		// slot always stays unused and a sixth request gives -1.
		q.reset(6);
		for (int i = 0; i < 5; i++) assertEquals(i, q.nextIndex(false));
		assertTrue(q.isFull());
		assertEquals(-1, q.nextIndex(false));
		assertEquals(5, q.getCount());

		assertEquals(0, q.poll());
		assertEquals(1, q.poll());
		// Polling freed slots 0 and 1, so the ring goes on at 5 and then wraps to 0. The live
		// slots are now 2, 3, 4, 5, 0, counted from the start: indexAt(3) is (2 + 3) % 6 = 5 and
		// indexAt(4) is (2 + 4) % 6 = 0.
		assertEquals(5, q.nextIndex(false));
		assertFalse(q.isWrapped());
		assertEquals(0, q.nextIndex(false));
		assertTrue(q.isWrapped());
		assertTrue(q.isFull());
		assertEquals(2, q.getStartIndex());
		assertEquals(2, q.indexAt(0));
		assertEquals(5, q.indexAt(3));
		assertEquals(0, q.indexAt(4));

		// Reset with no argument keeps the capacity but empties the ring and clears the start and
		// wrap state.
		q.reset();
		assertTrue(q.isEmpty());
		assertEquals(6, q.getCapacity());
		assertEquals(0, q.getStartIndex());
		assertFalse(q.isWrapped());
		assertEquals(0, q.nextIndex(false));
	}

	@Test
	public void bestSizeFitsTheScreenWithTheNearestAspect() {
		Camera c = Camera.open(0);
		CameraHolder holder = new CameraHolder(null);
		Point screen = new Point(1280, 720);
		Camera.Size hd = c.new Size(1280, 720);
		// 1920x1080 is larger than the 1280x720 screen. 960x540 has the screen's aspect but less
		// area, and 640x480 and 1024x768 have a different aspect, so the exact 1280x720 wins.
		Camera.Size pick = holder.chooseBestSize(screen, Arrays.asList(c.new Size(1920, 1080),
				c.new Size(640, 480), c.new Size(960, 540), hd, c.new Size(1024, 768)));
		assertEquals(hd, pick);
		// The aspect ratio comes before the area.
		Camera.Size wide = c.new Size(640, 360);
		assertEquals(wide, holder.chooseBestSize(screen, Arrays.asList(c.new Size(1200, 720), wide)));
		// No candidate fits inside a 320x240 screen, so nothing is chosen.
		assertNull(holder.chooseBestSize(new Point(320, 240), Arrays.asList(hd)));
		c.release();
	}

	/** A 4x2 NV21 frame, red on the left half and blue on the right half. */
	static byte[] redBlueFrame() {
		// Eight luma bytes for the 4x2 pixels come first, then one interleaved chroma pair for
		// each of the two 2x2 blocks, left block first.
		return new byte[] { 81, 81, 41, 41, 81, 81, 41, 41, (byte) 240, 90, 110, (byte) 240 };
	}

	@Test
	public void nv21ConvertsWithAndWithoutMirror() {
		assertTrue(CameraCommon.nativeLoaded);
		Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		HImageUtils.YUV2RGBHV(b, redBlueFrame(), false, false);
		assertRed(b.getPixel(0, 0));
		assertRed(b.getPixel(1, 1));
		assertBlue(b.getPixel(3, 0));
		// The first flag mirrors left and right, so the blue half now starts at x = 0.
		HImageUtils.YUV2RGBHV(b, redBlueFrame(), true, false);
		assertBlue(b.getPixel(0, 0));
		assertRed(b.getPixel(3, 1));
	}

	static void assertRed(int p) {
		// The channel limits leave room for rounding in the conversion, and the pixel in hex is
		// the failure message.
		assertTrue(Integer.toHexString(p), Color.red(p) > 230 && Color.green(p) < 30 && Color.blue(p) < 30);
	}

	static void assertBlue(int p) {
		assertTrue(Integer.toHexString(p), Color.blue(p) > 230 && Color.green(p) < 30 && Color.red(p) < 30);
	}
}
