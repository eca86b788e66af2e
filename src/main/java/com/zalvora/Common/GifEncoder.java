/*
 * Streams an animated GIF to an OutputStream. start writes the signature, each addFrame quantises
 * one bitmap to a local palette and writes its control block, descriptor, colour table and LZW
 * data, and finish writes the trailer. The screen size and the optional loop block are written
 * only with the first frame. Delay and repeat must therefore be set before that frame. The LZW
 * table and bit buffer are instance fields that writeLzw resets for each frame.
 */
package com.zalvora.Common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes an animated GIF89a: start, then addFrame per frame, then finish. The first frame sets the
 * picture size. Each frame carries its own colour table built from its pixels (median cut when it
 * has more than 256 colours) and LZW-compressed pixel data.
 */
public class GifEncoder {

	private OutputStream out;
	private int width, height;
	private int delay = 0; // 1/100 s
	private int repeat = -1; // -1: play once, 0: loop forever, n: n extra plays
	private boolean firstFrame = true;

	/** Frame delay in milliseconds. */
	public void setDelay(int ms) {
		// Milliseconds are rounded to hundredths of a second; for example 125 ms gives 12.5, which
		// rounds to 13.
		delay = Math.round(ms / 10.0f);
	}

	/** Number of times to loop; 0 loops forever, -1 writes no loop block. */
	public void setRepeat(int count) {
		repeat = count;
	}

	public boolean start(OutputStream os) {
		out = os;
		firstFrame = true;
		try {
			writeString("GIF89a");
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public boolean addFrame(Bitmap bitmap) {
		if (bitmap == null || out == null)
			return false;
		try {
			// The logical screen descriptor follows the signature only once, using the first
			// frame's size.
			if (firstFrame) {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				writeShort(width);
				writeShort(height);
				out.write(0x70); // no global colour table, 8 bits colour resolution
				out.write(0);
				out.write(0);
				// The loop extension is written only when repeat is 0 or more; its count is a
				// 16-bit little-endian value.
				if (repeat >= 0) {
					out.write(0x21);
					out.write(0xff);
					out.write(11);
					writeString("NETSCAPE2.0");
					out.write(3);
					out.write(1);
					writeShort(repeat);
					out.write(0);
				}
				firstFrame = false;
			}
			Bitmap frame = bitmap;
			// Later frames that differ in size are scaled to the first frame's size, because every
			// frame is drawn at offset 0,0 over the full screen.
			if (frame.getWidth() != width || frame.getHeight() != height)
				frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			byte[] indices = new byte[pixels.length];
			int[] palette = buildPalette(pixels, indices);
			// Finds the smallest table size that is a power of two and holds the palette; for
			// example 5 colours give bits 3, and the table is padded to 8 entries with black.
			int bits = 1;
			while ((1 << bits) < palette.length)
				bits++;
			// graphic control extension: delay, no transparency
			out.write(0x21);
			out.write(0xf9);
			out.write(4);
			out.write(0);
			writeShort(delay);
			out.write(0);
			out.write(0);
			// image descriptor with a local colour table
			out.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			// Sets the local colour table flag and gives the table size as bits - 1.
			out.write(0x80 | (bits - 1));
			for (int i = 0; i < (1 << bits); i++) {
				int c = i < palette.length ? palette[i] : 0;
				out.write((c >> 16) & 0xff);
				out.write((c >> 8) & 0xff);
				out.write(c & 0xff);
			}
			// The LZW minimum code size is at least 2 even for a two-colour table.
			writeLzw(indices, Math.max(2, bits));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public boolean finish() {
		if (out == null)
			return false;
		try {
			out.write(0x3b);
			out.flush();
		} catch (IOException e) {
			return false;
		}
		// Clearing out makes later addFrame and finish calls return false until start is called
		// again.
		out = null;
		return true;
	}

	/**
	 * Fills indices with each pixel's palette entry and returns the palette (RGB). Pictures with up
	 * to 256 colours keep them exactly; others are reduced by median cut over a 5-bit-per-channel
	 * histogram.
	 */
	static int[] buildPalette(int[] pixels, byte[] indices) {
		// First pass: colours are numbered in the order they first appear. The pass gives up at
		// the 257th distinct colour, because a palette index has to fit in one byte.
		HashMap<Integer, Integer> exact = new HashMap<Integer, Integer>();
		for (int p : pixels) {
			Integer rgb = p & 0xffffff;
			if (!exact.containsKey(rgb)) {
				if (exact.size() == 256) {
					exact = null;
					break;
				}
				exact.put(rgb, exact.size());
			}
		}
		if (exact != null) {
			// At least 2 entries are kept, so a single-colour picture still gets a 1-bit table.
			int[] palette = new int[Math.max(2, exact.size())];
			for (java.util.Map.Entry<Integer, Integer> e : exact.entrySet())
				palette[e.getValue()] = e.getKey();
			for (int i = 0; i < pixels.length; i++)
				indices[i] = (byte) (int) exact.get(pixels[i] & 0xffffff);
			return palette;
		}
		// Histogram with 2^15 cells, keyed on the top 5 bits of each channel. It keeps per-channel
		// sums so that each cell's mean colour can be computed later.
		int[] count = new int[32768];
		long[] sum = new long[32768 * 3];
		for (int p : pixels) {
			int key = key(p);
			count[key]++;
			sum[key * 3] += (p >> 16) & 0xff;
			sum[key * 3 + 1] += (p >> 8) & 0xff;
			sum[key * 3 + 2] += p & 0xff;
		}
		int n = 0;
		int[] keys = new int[32768];
		for (int k = 0; k < 32768; k++)
			if (count[k] > 0)
				keys[n++] = k;
		// boxes are ranges [start[b], end[b]) of keys
		int[] start = new int[256], end = new int[256];
		int boxes = 1;
		end[0] = n;
		// Each round splits the box whose cells spread widest along one channel. The search skips
		// single-cell boxes and ends early once no box has any spread.
		while (boxes < 256) {
			int best = -1, bestRange = 0, bestAxis = 0;
			for (int b = 0; b < boxes; b++) {
				if (end[b] - start[b] < 2)
					continue;
				for (int axis = 0; axis < 3; axis++) {
					int lo = 31, hi = 0;
					for (int i = start[b]; i < end[b]; i++) {
						int v = (keys[i] >> (10 - 5 * axis)) & 31;
						lo = Math.min(lo, v);
						hi = Math.max(hi, v);
					}
					if (hi - lo > bestRange) {
						bestRange = hi - lo;
						best = b;
						bestAxis = axis;
					}
				}
			}
			if (best < 0)
				break;
			final int shift = 10 - 5 * bestAxis;
			Integer[] part = new Integer[end[best] - start[best]];
			for (int i = 0; i < part.length; i++)
				part[i] = keys[start[best] + i];
			// Sorting the box's cells on the chosen channel lets one cut index split the box into
			// two contiguous key ranges.
			Arrays.sort(part, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
			long total = 0, half = 0;
			for (Integer k : part)
				total += count[k];
			// The cut falls at the pixel-weighted median and is kept between 1 and length - 1, so
			// both halves stay non-empty. For example, counts 5, 1, 1 give a total of 7, the first
			// step reaches 5 (10 ≥ 7), and so the cut is 1.
			int cut = 1;
			for (int i = 0; i < part.length - 1; i++) {
				half += count[part[i]];
				cut = i + 1;
				if (half * 2 >= total)
					break;
			}
			for (int i = 0; i < part.length; i++)
				keys[start[best] + i] = part[i];
			start[boxes] = start[best] + cut;
			end[boxes] = end[best];
			end[best] = start[best] + cut;
			boxes++;
		}
		int[] palette = new int[Math.max(2, boxes)];
		int[] map = new int[32768];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0, c = 0;
			for (int i = start[b]; i < end[b]; i++) {
				int k = keys[i];
				r += sum[k * 3];
				g += sum[k * 3 + 1];
				bl += sum[k * 3 + 2];
				c += count[k];
			}
			// The palette colour is the pixel-weighted mean of the box; c is never 0, because
			// every box holds at least one cell that was counted.
			palette[b] = (int) (r / c) << 16 | (int) (g / c) << 8 | (int) (bl / c);
		}
		// each histogram cell takes the nearest palette colour
		for (int i = 0; i < n; i++) {
			int k = keys[i];
			long cr = sum[k * 3] / count[k], cg = sum[k * 3 + 1] / count[k], cb = sum[k * 3 + 2] / count[k];
			long best = Long.MAX_VALUE;
			for (int b = 0; b < boxes; b++) {
				long dr = cr - (palette[b] >> 16 & 0xff), dg = cg - (palette[b] >> 8 & 0xff), db = cb - (palette[b] & 0xff);
				long d = dr * dr + dg * dg + db * db;
				if (d < best) {
					best = d;
					map[k] = b;
				}
			}
		}
		for (int i = 0; i < pixels.length; i++)
			indices[i] = (byte) map[key(pixels[i])];
		return palette;
	}

	private static int key(int p) {
		// For example, 0xFF8040 gives red 31, green 16 and blue 8, so the key is 31 << 10 | 16 <<
		// 5 | 8.
		return ((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f);
	}

	// LZW state
	private static final int HSIZE = 5003;
	private final int[] htab = new int[HSIZE];
	private final int[] codetab = new int[HSIZE];
	private int codeSize, nextCode, clearCode, bitBuf, bitCount, blockLen;
	private boolean clearFlag;
	private final byte[] block = new byte[255];

	/**
	 * Encodes using a string table keyed on a (prefix code, next index) pair, held in htab/codetab
	 * with open addressing. It needs at least one pixel, because it starts from data[0].
	 */
	private void writeLzw(byte[] data, int minCodeSize) throws IOException {
		out.write(minCodeSize);
		clearCode = 1 << minCodeSize;
		codeSize = minCodeSize + 1;
		nextCode = clearCode + 2;
		bitBuf = bitCount = blockLen = 0;
		clearFlag = false;
		Arrays.fill(htab, -1);
		output(clearCode, minCodeSize);
		int prefix = data[0] & 0xff;
		for (int i = 1; i < data.length; i++) {
			int c = data[i] & 0xff;
			// The packed key puts the index above the 12-bit prefix code; codes never pass 4095,
			// so the two never overlap.
			int fcode = (c << 12) + prefix;
			int h = (c << 4) ^ prefix;
			// Probe step for collisions; it walks backwards and wraps at the table size.
			int step = h == 0 ? 1 : HSIZE - h;
			boolean found = false;
			while (htab[h] >= 0) {
				if (htab[h] == fcode) {
					prefix = codetab[h];
					found = true;
					break;
				}
				h -= step;
				if (h < 0)
					h += HSIZE;
			}
			if (found)
				continue;
			output(prefix, minCodeSize);
			prefix = c;
			// Codes are added while they fit in 12 bits. After that the table is emptied and a
			// clear code tells the decoder to start over.
			if (nextCode < 4096) {
				codetab[h] = nextCode++;
				htab[h] = fcode;
			} else {
				Arrays.fill(htab, -1);
				nextCode = clearCode + 2;
				clearFlag = true;
				output(clearCode, minCodeSize);
			}
		}
		output(prefix, minCodeSize);
		// The last prefix is written, then the end-of-information code, which is always clear + 1.
		output(clearCode + 1, minCodeSize);
		if (bitCount > 0)
			putByte(bitBuf & 0xff);
		// Any partly filled sub-block is written with its length; the 0 that follows ends the
		// image data.
		if (blockLen > 0) {
			out.write(blockLen);
			out.write(block, 0, blockLen);
		}
		out.write(0);
	}

	/** Emits a code; the width grows once the next code to assign no longer fits. */
	private void output(int code, int minCodeSize) throws IOException {
		// Codes are packed least significant bit first, and whole bytes are drained as they fill.
		bitBuf |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8) {
			putByte(bitBuf & 0xff);
			bitBuf >>>= 8;
			bitCount -= 8;
		}
		// After a clear code the width drops back to minCodeSize + 1. Otherwise it grows once
		// nextCode passes the largest value the width holds; for example, with minimum size 2,
		// width 3 becomes 4 when nextCode reaches 8.
		if (clearFlag) {
			codeSize = minCodeSize + 1;
			clearFlag = false;
		} else if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
			codeSize++;
		}
	}

	/**
	 * Bytes collect into a sub-block that is written with a 255 length prefix as soon as it is
	 * full.
	 */
	private void putByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) {
			out.write(255);
			out.write(block, 0, 255);
			blockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		// GIF numbers are 16-bit little-endian.
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			out.write((byte) s.charAt(i));
	}
}
