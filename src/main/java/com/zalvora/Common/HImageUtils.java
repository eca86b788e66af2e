/*
 * Photo effects in pure Java over int ARGB arrays. Each effect reads the source into a row-major
 * array with pixels(), changes that array or builds a new one from small colour helpers (mix,
 * saturate, luma), box blurs, Sobel edges or clamped sampling, and wraps the result with result().
 * Alpha is carried over from the source pixel in nearly every effect. The strength and radius
 * parameters are scaled to the picture's shorter side, so an effect looks alike at any resolution.
 */
package com.zalvora.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Image effects for the photo viewer, done on the ARGB pixels in Java. Every effect returns a new
 * mutable ARGB_8888 bitmap and leaves its input untouched, so the input may be immutable; the
 * trailing copy flag therefore changes nothing. INVERT works in place and needs a mutable bitmap.
 */
public class HImageUtils {

	/** NV21 preview frame into the ARGB pixels of bitmap (libyuv2rgb). */
	public static native void YUV2RGBHV(Bitmap bitmap, byte[] nv21, boolean flipH, boolean flipV);

	// ---------------------------------------------------------------- pixel helpers

	static int[] pixels(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = new int[w * h];
		b.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	static Bitmap result(Bitmap like, int[] p) {
		int w = like.getWidth(), h = like.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(p, 0, w, 0, 0, w, h);
		return out;
	}

	static int clamp(float v) {
		// Rounds to the nearest value and limits it to 0..255, so effects can push channels out of
		// range freely.
		return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5f));
	}

	static int argb(int a, float r, float g, float b) {
		// Only the colour channels are clamped; a must already be in 0..255.
		return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	static int r(int c) {
		return (c >> 16) & 0xff;
	}

	static int g(int c) {
		return (c >> 8) & 0xff;
	}

	static int b(int c) {
		return c & 0xff;
	}

	static int a(int c) {
		// The unsigned shift keeps alpha in 0..255 even though the sign bit is set.
		return c >>> 24;
	}

	static float luma(int c) {
		// Rec. 601 luma weights, which sum to 1.
		return 0.299f * r(c) + 0.587f * g(c) + 0.114f * b(c);
	}

	static int mix(int c1, int c2, float t) {
		// Linear interpolation that keeps c1's alpha; for example, red 100 towards 200 at t 0.25
		// gives 125.
		return argb(a(c1), r(c1) + (r(c2) - r(c1)) * t, g(c1) + (g(c2) - g(c1)) * t,
				b(c1) + (b(c2) - b(c1)) * t);
	}

	static int gray(int c) {
		float l = luma(c);
		return argb(a(c), l, l, l);
	}

	/** Separable box blur of the given radius, edges clamped. */
	static int[] blur(int[] src, int w, int h, int radius, boolean horizontalOnly) {
		int[] tmp = boxPass(src, w, h, radius, true);
		return horizontalOnly ? tmp : boxPass(tmp, w, h, radius, false);
	}

	static int[] boxPass(int[] src, int w, int h, int radius, boolean horizontal) {
		// Sliding-window sum over one line at a time. Border pixels are repeated past the ends, so
		// the divisor stays 2 * radius + 1. With radius 1 the first window is pixels 0, 0, 1; then
		// pixel 0 leaves and pixel 2 enters, giving 0, 1, 2 for i = 1.
		int[] out = new int[src.length];
		int n = horizontal ? w : h, lines = horizontal ? h : w;
		int div = 2 * radius + 1;
		for (int l = 0; l < lines; l++) {
			int sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; k++) {
				int c = src[index(l, Math.min(n - 1, Math.max(0, k)), w, horizontal)];
				sr += r(c);
				sg += g(c);
				sb += b(c);
			}
			for (int i = 0; i < n; i++) {
				int idx = index(l, i, w, horizontal);
				// Alpha is taken from the centre pixel and is not blurred.
				out[idx] = argb(a(src[idx]), sr / (float) div, sg / (float) div, sb / (float) div);
				int cOut = src[index(l, Math.max(0, i - radius), w, horizontal)];
				int cIn = src[index(l, Math.min(n - 1, i + radius + 1), w, horizontal)];
				sr += r(cIn) - r(cOut);
				sg += g(cIn) - g(cOut);
				sb += b(cIn) - b(cOut);
			}
		}
		return out;
	}

	static int index(int line, int i, int w, boolean horizontal) {
		// Maps a (line, position) pair to a row-major index, so that one loop serves both rows and
		// columns.
		return horizontal ? line * w + i : i * w + line;
	}

	/** Sobel edge strength of the luma, 0..about 1442. */
	static float[] edges(int[] p, int w, int h) {
		float[] l = new float[p.length];
		for (int i = 0; i < p.length; i++) {
			l[i] = luma(p[i]);
		}
		float[] e = new float[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Neighbours are clamped at the borders, so edge rows and columns reuse their own
				// values.
				int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1);
				int y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
				float gx = l[y0 * w + x1] + 2 * l[y * w + x1] + l[y1 * w + x1] - l[y0 * w + x0]
						- 2 * l[y * w + x0] - l[y1 * w + x0];
				float gy = l[y1 * w + x0] + 2 * l[y1 * w + x] + l[y1 * w + x1] - l[y0 * w + x0]
						- 2 * l[y0 * w + x] - l[y0 * w + x1];
				e[y * w + x] = (float) Math.sqrt(gx * gx + gy * gy);
			}
		}
		return e;
	}

	static int saturate(int c, float factor) {
		float l = luma(c);
		// A factor of 0 gives grey, 1 leaves the colour unchanged and above 1 pushes channels away
		// from grey.
		return argb(a(c), l + (r(c) - l) * factor, l + (g(c) - l) * factor, l + (b(c) - l) * factor);
	}

	/** Pixel of src at (x, y), clamped to the edges. */
	static int sample(int[] p, int w, int h, float x, float y) {
		// Nearest-neighbour sampling; coordinates outside the picture repeat the border pixel.
		int xi = Math.min(w - 1, Math.max(0, Math.round(x)));
		int yi = Math.min(h - 1, Math.max(0, Math.round(y)));
		return p[yi * w + xi];
	}

	/** A fixed pseudo-random sequence so that an effect gives the same picture every time. */
	static int noise(int i) {
		i = i * 1103515245 + 12345;
		i ^= i >>> 13;
		i *= 0x5bd1e995;
		// Masked to be non-negative, so callers can use % directly as a coordinate.
		return (i ^ (i >>> 15)) & 0x7fffffff;
	}

	// ---------------------------------------------------------------- effects

	public static Bitmap sepia(Context c, Bitmap src, boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			int r = r(p[i]), g = g(p[i]), b = b(p[i]);
			// Sums above 255 are clamped, so bright pixels turn a flat light tan.
			p[i] = argb(a(p[i]), 0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b,
					0.272f * r + 0.534f * g + 0.131f * b);
		}
		return result(src, p);
	}

	/** The brightness of each pixel in the colour of the given hue (degrees). */
	public static Bitmap colorTone(Context c, Bitmap src, int hue, boolean copy) {
		float[] tone = hueColor(hue);
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			float l = luma(p[i]);
			// half saturated: the tone colour mixed evenly with the grey of the same brightness
			p[i] = argb(a(p[i]), l * (1 + tone[0]), l * (1 + tone[1]), l * (1 + tone[2]));
		}
		return result(src, p);
	}

	/** Half of a fully saturated colour of the hue, scaled to luma 1, less grey: its luma is 0. */
	static float[] hueColor(int hue) {
		// Folds any hue, negative ones included, into sectors 0..6; for example -30 becomes 330,
		// which gives 5.5. Sector (int) h selects which channel is 1, which is x and which is 0.
		float h = ((hue % 360) + 360) % 360 / 60f;
		float x = 1 - Math.abs(h % 2 - 1);
		float[][] rgb = { { 1, x, 0 }, { x, 1, 0 }, { 0, 1, x }, { 0, x, 1 }, { x, 0, 1 }, { 1, 0, x } };
		float[] t = rgb[(int) h % 6];
		float l = 0.299f * t[0] + 0.587f * t[1] + 0.114f * t[2];
		// tone - grey part, so that luma(1 + tone) stays 1
		float[] out = new float[3];
		for (int k = 0; k < 3; k++) {
			// For example, hue 0 gives t = {1, 0, 0} and l = 0.299, so the result is about {1.17,
			// -0.5, -0.5}. A pixel of luma 100 then becomes about 217, 50, 50, which still has
			// luma 100.
			out[k] = (t[k] / l - 1) * 0.5f;
		}
		return out;
	}

	/**
	 * Skin softening: blur by radius mixed in by smoothing, lifted by brighten, with a slight
	 * colour cast (fractions of 255), and the whole mixed with the original by amount.
	 */
	public static Bitmap beautify(Context c, Bitmap src, float smoothing, float brighten, int radius,
			float castR, float castG, float castB, float amount, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		// The radius is scaled per 400 pixels of the shorter side and is at least 1; for example
		// radius 10 on a 1200 x 1600 photo blurs by 30.
		int[] bl = blur(p, w, h, Math.max(1, radius * Math.min(w, h) / 400), false);
		for (int i = 0; i < p.length; i++) {
			int s = mix(p[i], bl[i], smoothing);
			// With brighten at 1, each channel moves a quarter of the way to white.
			float lift = brighten * 0.25f;
			float r = r(s) + (255 - r(s)) * lift + castR * 255;
			float g = g(s) + (255 - g(s)) * lift + castG * 255;
			float b = b(s) + (255 - b(s)) * lift + castB * 255;
			p[i] = mix(p[i], argb(a(p[i]), r, g, b), amount);
		}
		return result(src, p);
	}

	/** Each pixel takes the mean colour of the most common brightness level around it. */
	public static Bitmap oilPaint(Context c, Bitmap src, int radius, boolean copy) {
		int w = src.getWidth(), h = src.getHeight(), levels = 16;
		int[] p = pixels(src);
		int[] lv = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			// Luma is split into 16 buckets of 16 values each.
			lv[i] = (int) (luma(p[i]) * levels / 256);
		}
		int[] out = new int[p.length];
		int[] count = new int[levels], sr = new int[levels], sg = new int[levels], sb = new int[levels];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				java.util.Arrays.fill(count, 0);
				java.util.Arrays.fill(sr, 0);
				java.util.Arrays.fill(sg, 0);
				java.util.Arrays.fill(sb, 0);
				// The window is clipped at the borders. It always contains the pixel itself, so
				// the winning bucket never has a count of 0.
				for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
					for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
						int k = yy * w + xx, l = lv[k];
						count[l]++;
						sr[l] += r(p[k]);
						sg[l] += g(p[k]);
						sb[l] += b(p[k]);
					}
				}
				int best = 0;
				for (int l = 1; l < levels; l++) {
					// Ties go to the darker bucket. The cost per pixel grows with (2 * radius +
					// 1)^2.
					if (count[l] > count[best]) {
						best = l;
					}
				}
				int n = count[best];
				out[y * w + x] = argb(a(p[y * w + x]), sr[best] / (float) n, sg[best] / (float) n,
						sb[best] / (float) n);
			}
		}
		return result(src, out);
	}

	/** Pencil sketch: the grey image colour-dodged with its blurred negative. */
	public static Bitmap sketch(Context c, Bitmap src, float strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		int[] neg = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			int l = clamp(luma(p[i]));
			neg[i] = argb(255, 255 - l, 255 - l, 255 - l);
		}
		int[] bl = blur(neg, w, h, Math.max(1, Math.min(w, h) / 40), false);
		for (int i = 0; i < p.length; i++) {
			float l = luma(p[i]);
			// Colour dodge: the brightness divided by the remaining room in the blurred negative.
			// Flat areas come out near white and dark edges stay dark; a fully white negative
			// gives white.
			float d = b(bl[i]) >= 255 ? 255 : Math.min(255, l * 255 / (255 - b(bl[i])));
			p[i] = mix(p[i], argb(a(p[i]), d, d, d), strength);
		}
		return result(src, p);
	}

	/** Faded warm colours with a dark vignette; strength in percent. */
	public static Bitmap vintage(Context c, Bitmap src, int strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		float t = strength / 100f;
		int[] p = pixels(src);
		// The +1 keeps the distance ratio below 1 even in the corners, so the vignette factor v
		// stays above 0.4.
		float cx = (w - 1) / 2f, cy = (h - 1) / 2f, maxD = (float) Math.sqrt(cx * cx + cy * cy) + 1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int s = saturate(p[i], 0.6f);
				float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxD;
				float v = 1 - 0.6f * d * d;
				int warm = argb(a(p[i]), (r(s) * 0.9f + 30) * v, (g(s) * 0.85f + 20) * v, (b(s) * 0.7f + 10) * v);
				p[i] = mix(p[i], warm, t);
			}
		}
		return result(src, p);
	}

	/** High-contrast grey. */
	public static Bitmap blackAndWhite(Context c, Bitmap src, boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			// Contrast times 1.6 around mid-grey; for example luma 200 becomes 243 and luma 50
			// becomes 3.
			float l = (luma(p[i]) - 128) * 1.6f + 128;
			p[i] = argb(a(p[i]), l, l, l);
		}
		return result(src, p);
	}

	/** Local contrast: the difference to the blurred image is boosted by amount and detail. */
	public static Bitmap dynamicTone(Context c, Bitmap src, float amount, float detail, int radius,
			boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		int[] bl = blur(p, w, h, Math.max(1, radius * Math.min(w, h) / 400), false);
		// For example, amount 0.5 and detail 1 give k = 2, which doubles each pixel's difference
		// from its blurred surroundings.
		float k = 1 + 2 * amount * detail;
		for (int i = 0; i < p.length; i++) {
			int base = bl[i];
			p[i] = argb(a(p[i]), r(base) + (r(p[i]) - r(base)) * k, g(base) + (g(p[i]) - g(base)) * k,
					b(base) + (b(p[i]) - b(base)) * k);
		}
		return result(src, p);
	}

	/** Grey with a cool blue tint of the given amount. */
	public static Bitmap mono(Context c, Bitmap src, float tint, boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			float l = luma(p[i]);
			// Red falls and blue rises by up to 30 % of tint, and green stays at the grey value.
			p[i] = argb(a(p[i]), l * (1 - tint * 0.3f), l, l + (255 - l) * tint * 0.3f);
		}
		return result(src, p);
	}

	/** Tilt-shift: rows away from the middle band are blurred, colours are stronger. */
	public static Bitmap miniature(Context c, Bitmap src, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		int[] bl = blur(p, w, h, Math.max(1, Math.min(w, h) / 30), false);
		for (int y = 0; y < h; y++) {
			// d is 0 in the middle row and 1 at the top and bottom. In a picture 1000 rows high,
			// rows 400..599 stay sharp and the rows outside 200..799 are fully blurred.
			float d = Math.abs(y - (h - 1) / 2f) / (h / 2f);
			float t = Math.max(0, Math.min(1, (d - 0.2f) / 0.4f));
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				p[i] = saturate(mix(p[i], bl[i], t), 1.3f);
			}
		}
		return result(src, p);
	}

	/** Soft blur, strength 0..1. */
	public static Bitmap smooth(Context c, Bitmap src, float strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		int[] bl = blur(p, w, h, Math.max(1, (int) (strength * Math.min(w, h) / 20)), false);
		for (int i = 0; i < p.length; i++) {
			// At least half blur is mixed in even at strength 0; for example strength 0.3 on a
			// picture whose shorter side is 1000 gives radius 15 and a 0.8 mix.
			p[i] = mix(p[i], bl[i], Math.min(1, 0.5f + strength));
		}
		return result(src, p);
	}

	/** Bloom: the blurred image screened over the original. */
	public static Bitmap glow(Context c, Bitmap src, int radius, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		int[] bl = blur(p, w, h, Math.max(1, radius * Math.min(w, h) / 400), false);
		for (int i = 0; i < p.length; i++) {
			int o = p[i], q = bl[i];
			// This equals 80 % of the screen blend of original and blur plus 20 % of the original,
			// so the result is never darker than the original.
			p[i] = argb(a(o), 255 - (255 - r(o)) * (255 - r(q)) / 255f * 0.8f - (255 - r(o)) * 0.2f,
					255 - (255 - g(o)) * (255 - g(q)) / 255f * 0.8f - (255 - g(o)) * 0.2f,
					255 - (255 - b(o)) * (255 - b(q)) / 255f * 0.8f - (255 - b(o)) * 0.2f);
		}
		return result(src, p);
	}

	/** S-shaped tone curve (more contrast), mixed in by strength. */
	public static Bitmap toneFilter(Context c, Bitmap src, float strength, boolean copy) {
		int[] curve = new int[256];
		for (int v = 0; v < 256; v++) {
			float x = v / 255f;
			// Smoothstep lookup table: 0 and 255 stay fixed, values below the middle get darker
			// and values above it get brighter.
			curve[v] = clamp(255 * (x * x * (3 - 2 * x)));
		}
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			int o = p[i];
			p[i] = mix(o, argb(a(o), curve[r(o)], curve[g(o)], curve[b(o)]), strength);
		}
		return result(src, p);
	}

	/** Warm colour cast: more red, less blue, mixed in by strength. */
	public static Bitmap colorFilter(Context c, Bitmap src, float strength, boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			int o = p[i];
			p[i] = mix(o, argb(a(o), r(o) * 1.15f + 10, g(o) * 1.02f, b(o) * 0.8f), strength);
		}
		return result(src, p);
	}

	/** White flakes; density is the share of 2x2 cells that get one (up to one in 25). */
	public static Bitmap snow(Context c, Bitmap src, float density, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		// For example, density 0.5 on a 1000 x 1000 photo gives 20000 flakes. The positions come
		// from noise, so repeated calls place them identically.
		int flakes = (int) (density * w * h / 25);
		for (int f = 0; f < flakes; f++) {
			int x = noise(2 * f) % w, y = noise(2 * f + 1) % h;
			for (int k = 0; k < 4; k++) {
				// Cells at the right or bottom edge are clipped onto the last column or row.
				int xx = Math.min(w - 1, x + (k & 1)), yy = Math.min(h - 1, y + (k >> 1));
				p[yy * w + xx] = p[yy * w + xx] | 0x00ffffff;
			}
		}
		return result(src, p);
	}

	/** Horizontal blur over the given fraction of the width. */
	public static Bitmap motionBlur(Context c, Bitmap src, float length, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		// The window spans about length of the width; for example length 0.1 at width 1000 gives
		// radius 50, which is 101 pixels.
		return result(src, blur(p, w, h, Math.max(1, (int) (length * w / 2)), true));
	}

	/** Rows shifted sideways along a sine wave of the given amplitude (pixels). */
	public static Bitmap wave(Context c, Bitmap src, float amplitude, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src), out = new int[p.length];
		// Four waves run down the picture, with a period of at least 8 rows; shifted rows repeat
		// their edge pixels.
		float period = Math.max(8, h / 4f);
		for (int y = 0; y < h; y++) {
			float dx = amplitude * (float) Math.sin(2 * Math.PI * y / period);
			for (int x = 0; x < w; x++) {
				out[y * w + x] = sample(p, w, h, x + dx, y);
			}
		}
		return result(src, out);
	}

	/**
	 * Magnifies about the centre by factor (below 1 shrinks): mode 0 horizontally, mode 1
	 * vertically, mode 2 as a bulge that fades out towards the edge of the central circle.
	 */
	public static Bitmap stretch(Context c, Bitmap src, int mode, float factor, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src), out = new int[p.length];
		float cx = (w - 1) / 2f, cy = (h - 1) / 2f, radius = Math.min(w, h) / 2f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - cx, dy = y - cy, sx = 1, sy = 1;
				if (mode == 0) {
					sx = factor;
				} else if (mode == 1) {
					sy = factor;
				} else {
					float d = (float) Math.sqrt(dx * dx + dy * dy) / radius;
					// In the bulge, the scale rises linearly from factor at the centre to 1 on the
					// circle, so the edge of the circle has no seam.
					sx = sy = d >= 1 ? 1 : factor + (1 - factor) * d;
				}
				// Inverse mapping: each output pixel reads the source at offset / scale from the
				// centre, so a factor of 2 shows the middle half enlarged.
				out[y * w + x] = sample(p, w, h, cx + dx / sx, cy + dy / sy);
			}
		}
		return result(src, out);
	}

	/** Saturation changed by delta (0.2 = 20 % more colour). */
	public static Bitmap saturation(Context c, Bitmap src, float delta, boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = saturate(p[i], 1 + delta);
		}
		return result(src, p);
	}

	/** How much ink an edge of the given strength gets: faint texture none, clear edges full. */
	static float ink(float edge, float strength) {
		// With strength 1, an edge value of 100 gives no ink, 150 gives half and 200 or more gives
		// full ink.
		return Math.max(0, Math.min(1, (edge * strength - 100) / 100));
	}

	/** Ink lines on paper: style 0 black, 1 blue, 2 brown ink; strength darkens the lines. */
	public static Bitmap penSketch(Context c, Bitmap src, int style, float strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		float[] e = edges(p, w, h);
		int[] ink = { 0xff000000, 0xff102080, 0xff503010 };
		int color = ink[Math.max(0, Math.min(2, style))];
		for (int i = 0; i < p.length; i++) {
			float t = ink(e[i], strength);
			// The line colour is laid on white paper, and the source alpha replaces the ink's
			// opaque alpha.
			p[i] = mix(0xffffffff, color, t) & 0x00ffffff | (a(p[i]) << 24);
		}
		return result(src, p);
	}

	/** Flat colour areas (4 levels a channel) with dark edges of the given strength. */
	public static Bitmap designSketch(Context c, Bitmap src, float strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		float[] e = edges(p, w, h);
		for (int i = 0; i < p.length; i++) {
			float k = 1 - ink(e[i], strength);
			// Integer division splits each channel into 4 levels: 0, 85, 170 and 255; for example
			// 150 becomes 170. Strong edges then pull the colour towards black.
			p[i] = argb(a(p[i]), (r(p[i]) / 64 * 85) * k, (g(p[i]) / 64 * 85) * k, (b(p[i]) / 64 * 85) * k);
		}
		return result(src, p);
	}

	/** Black outlines on white. */
	public static Bitmap outlineSketch(Context c, Bitmap src, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		float[] e = edges(p, w, h);
		for (int i = 0; i < p.length; i++) {
			p[i] = (a(p[i]) << 24) | (e[i] > 100 ? 0 : 0xffffff);
		}
		return result(src, p);
	}

	/** Keeps the pixels where channel (0 red, 1 green, 2 blue) leads, the rest turns grey. */
	public static Bitmap pureColor(Context c, Bitmap src, int channel, boolean copy) {
		int[] p = pixels(src);
		int shift = 16 - 8 * Math.max(0, Math.min(2, channel));
		for (int i = 0; i < p.length; i++) {
			int v = (p[i] >> shift) & 0xff;
			int max = Math.max(r(p[i]), Math.max(g(p[i]), b(p[i])));
			// A channel leads when it equals the largest channel and the pixel's channels differ
			// by more than 30, so near-grey pixels never count; a tie for largest still counts.
			boolean leads = v == max && (v - Math.min(r(p[i]), Math.min(g(p[i]), b(p[i])))) > 30;
			if (!leads) {
				p[i] = gray(p[i]);
			}
		}
		return result(src, p);
	}

	/** Red, green and blue scaled by the given factors. */
	public static Bitmap channelBalance(Context c, Bitmap src, float red, float green, float blue,
			boolean copy) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = argb(a(p[i]), r(p[i]) * red, g(p[i]) * green, b(p[i]) * blue);
		}
		return result(src, p);
	}

	/** Faded colours, dark scan lines on every other row and grain, all growing with strength. */
	public static Bitmap oldTv(Context c, Bitmap src, float strength, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		// Odd rows are darkened by at most 80 %.
		float line = Math.min(0.8f, 0.15f * strength);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int s = saturate(p[i], 0.5f);
				float k = (y % 2 == 1) ? 1 - line : 1;
				// The grain is a fixed value in -20..20 for each pixel, scaled by half the
				// strength, and added equally to all three channels so that it stays grey.
				float n = ((noise(i) % 41) - 20) * strength * 0.5f;
				p[i] = argb(a(s), r(s) * k + n, g(s) * k + n, b(s) * k + n);
			}
		}
		return result(src, p);
	}

	/** Negative image in place (alpha kept); the bitmap must be mutable. */
	public static void INVERT(Bitmap bitmap) {
		int[] p = pixels(bitmap);
		for (int i = 0; i < p.length; i++) {
			// XOR flips the three colour bytes and leaves alpha untouched.
			p[i] ^= 0x00ffffff;
		}
		bitmap.setPixels(p, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/** src turned 90 degrees clockwise into dst, which is src.height x src.width. */
	public static void ROTATERIGHT(Bitmap src, Bitmap dst) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src), out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Source (x, y) becomes row x, column h - 1 - y; for example the top-left pixel
				// ends up at the top-right of dst.
				out[x * h + (h - 1 - y)] = p[y * w + x];
			}
		}
		dst.setPixels(out, 0, h, 0, 0, h, w);
	}

	/** assets/name decoded, or null when it cannot be read. */
	public static Bitmap loadAsset(Context c, String name) {
		try {
			InputStream in = c.getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding fails; any exception from open, decode
				// or close gives null.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The pattern, stretched over the photo, multiplied onto it. */
	public static Bitmap applyPattern(Context c, Bitmap src, Bitmap pattern, boolean copy) {
		return blendPattern(c, src, pattern, 1, copy);
	}

	/**
	 * The pattern, stretched over the photo, blended by its alpha with mode 0 normal, 1 multiply,
	 * 2 overlay. Without a pattern the photo is returned unchanged (as a copy).
	 */
	public static Bitmap blendPattern(Context c, Bitmap src, Bitmap pattern, int mode, boolean copy) {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = pixels(src);
		if (pattern != null) {
			int pw = pattern.getWidth(), ph = pattern.getHeight();
			int[] q = pixels(pattern);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Nearest-neighbour lookup that stretches the pattern to the photo's size,
					// whatever its aspect.
					int i = y * w + x, t = q[(y * ph / h) * pw + x * pw / w];
					// The pattern pixel's alpha is the blend weight, so transparent parts of the
					// pattern leave the photo as it is.
					p[i] = mix(p[i], blend(p[i], t, mode), a(t) / 255f);
				}
			}
		}
		return result(src, p);
	}

	static int blend(int o, int t, int mode) {
		return argb(a(o), blendChannel(r(o), r(t), mode), blendChannel(g(o), g(t), mode),
				blendChannel(b(o), b(t), mode));
	}

	static float blendChannel(int o, int t, int mode) {
		if (mode == 1) {
			return o * t / 255f;
		} else if (mode == 2) {
			// Overlay: below 128 the channel is a doubled multiply, and from 128 up it is a
			// doubled screen.
			return o < 128 ? 2f * o * t / 255 : 255 - 2f * (255 - o) * (255 - t) / 255;
		}
		return t;
	}
}
