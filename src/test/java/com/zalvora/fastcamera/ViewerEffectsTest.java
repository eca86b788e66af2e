/*
 * Runs each viewer effect from HImageUtils on one 16x16 test picture and judges the result with a
 * predicate over the input and output pixels. effects() builds one row per effect: a name, a
 * lambda calling the effect, and a BiFunction that checks it. The parameterized runner makes one
 * instance per row. changesPixelsAsItsNameSays makes an immutable copy, applies the effect, and
 * asserts that the input is unchanged, the output differs and the predicate holds. Pixel (x, y)
 * sits at y * 16 + x in every array.
 */
package com.zalvora.fastcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalvora.Common.HImageUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/**
 * Each effect family of the viewer changes a small known picture the way its name says. The
 * picture is immutable, as the viewer's rotated copies are, and must stay untouched.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ViewerEffectsTest {

	/**
	 * Gives each HImageUtils call, with its own extra settings, one shape that the test can call
	 * with a context and a source bitmap.
	 */
	interface Effect {
		Bitmap apply(Context c, Bitmap b);
	}

	/** 16x16: red, blue, green and light grey quadrants with a little fixed noise. */
	static int[] known() {
		int[] q = { 0xffc83c28, 0xff2850c8, 0xff3cc83c, 0xffe6e6e6 };
		int[] p = new int[256];
		for (int i = 0; i < 256; i++) {
			// (i * 37) % 13 is 0..12, so the noise n lies in -6..6. For i = 17: x = 1, y = 1, 629
			// % 13 = 5 gives n = -1, and the quadrant index (y / 8) * 2 + x / 8 is 0, the first
			// colour.
			int x = i % 16, y = i / 16, n = ((i * 37) % 13) - 6;
			int c = q[(y / 8) * 2 + x / 8];
			// Each channel is clamped to 0..255, so noise near either limit cannot spill into a
			// neighbouring channel of the packed int.
			p[i] = Color.rgb(cl(Color.red(c) + n), cl(Color.green(c) + n), cl(Color.blue(c) + n));
		}
		return p;
	}

	static int cl(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/**
	 * Weighted luma, from 0 for black to 255 for white. Alpha is ignored.
	 */
	static float lum(int c) {
		return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
	}

	/**
	 * Spread between the largest and smallest channel, so any grey scores 0.
	 */
	static int sat(int c) {
		return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)))
				- Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
	}

	static boolean grey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	/** Summed luma steps between horizontal neighbours inside the red quadrant (row y). */
	static float rough(int[] p, int y) {
		float s = 0;
		// x runs 1..6, so the pairs cover columns 0..6. Together with rows 1..6 in rough(p), no
		// step crosses a quadrant boundary, and the sum measures only the added noise.
		for (int x = 1; x < 7; x++)
			s += Math.abs(lum(p[y * 16 + x]) - lum(p[y * 16 + x - 1]));
		return s;
	}

	static float rough(int[] p) {
		float s = 0;
		for (int y = 1; y < 7; y++)
			s += rough(p, y);
		return s;
	}

	static float mean(int[] p) {
		float s = 0;
		for (int c : p)
			s += lum(c);
		return s / p.length;
	}

	static float step(int[] p, int a, int b) {
		return Math.abs(lum(p[a]) - lum(p[b]));
	}

	/**
	 * Hue in degrees, 0..360, taken from Color.colorToHSV.
	 */
	static float hue(int c) {
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		return hsv[0];
	}

	static boolean all(int[] p, java.util.function.IntPredicate t) {
		return Arrays.stream(p).allMatch(t);
	}

	static Bitmap asset(Context c, String n) {
		return HImageUtils.loadAsset(c, n);
	}

	/**
	 * Packs one row in the order the constructor takes its arguments: name, effect, predicate.
	 */
	static Object[] row(String name, Effect e, BiFunction<int[], int[], Boolean> says) {
		return new Object[] { name, e, says };
	}

	/**
	 * {0} labels each run with the effect name. Pixel 17 is (1, 1) in the top-left quadrant and
	 * 255 is (15, 15) in the bottom-right. 7 * 16 + 2 and 8 * 16 + 2 straddle the horizontal
	 * quadrant boundary; 12 * 16 + 7 and 12 * 16 + 8 straddle the vertical one.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> effects() {
		// Some checks read particular rows and pixels. motionBlur must keep at least 80% of the
		// step across the horizontal boundary but halve the step across the vertical one. oldTv
		// compares the mean of row 1 (indices 16..31) with row 0. pureColor must leave pixel 17
		// exactly as it was while pixels in the other two coloured quadrants turn grey. snow may
		// change pixels only to white. wave and stretch go through moved.
		return Arrays.asList(
				row("sepia", (c, b) -> HImageUtils.sepia(c, b, false),
						(i, o) -> all(o, x -> Color.red(x) >= Color.green(x) && Color.green(x) >= Color.blue(x))),
				row("colorTone", (c, b) -> HImageUtils.colorTone(c, b, 170, false),
						(i, o) -> Math.abs(hue(o[0]) - 170) < 10 && Math.abs(hue(o[255]) - 170) < 15), // the light grey clips
				row("beautify", (c, b) -> HImageUtils.beautify(c, b, 0.8f, 0.5f, 20, 0.05f, 0.05f, 0.07f, 0.5f, false),
						(i, o) -> rough(o) < rough(i) && mean(o) > mean(i)),
				row("oilPaint", (c, b) -> HImageUtils.oilPaint(c, b, 6, false),
						(i, o) -> rough(o) < rough(i) / 2),
				row("sketch", (c, b) -> HImageUtils.sketch(c, b, 1.0f, false),
						(i, o) -> all(o, ViewerEffectsTest::grey) && lum(o[3 * 16 + 3]) > 200),
				row("vintage", (c, b) -> HImageUtils.vintage(c, b, 70, false),
						(i, o) -> lum(o[0]) / lum(i[0]) < lum(o[7 * 16 + 7]) / lum(i[7 * 16 + 7]) && sat(o[17]) < sat(i[17])),
				row("blackAndWhite", (c, b) -> HImageUtils.blackAndWhite(c, b, false),
						(i, o) -> all(o, ViewerEffectsTest::grey) && step(o, 0, 255) > step(i, 0, 255)),
				row("dynamicTone", (c, b) -> HImageUtils.dynamicTone(c, b, 1.0f, 0.7f, 20, false),
						(i, o) -> rough(o) > rough(i) * 1.5f),
				row("mono", (c, b) -> HImageUtils.mono(c, b, 0.4f, false),
						(i, o) -> all(o, x -> sat(x) < 40 && Color.blue(x) >= Color.red(x))),
				row("miniature", (c, b) -> HImageUtils.miniature(c, b, false),
						(i, o) -> rough(o, 0) < rough(i, 0) / 2 && sat(o[8 * 16 + 3]) > sat(i[8 * 16 + 3])),
				row("smooth", (c, b) -> HImageUtils.smooth(c, b, 0.5f, false),
						(i, o) -> rough(o) < rough(i) / 2),
				row("glow", (c, b) -> HImageUtils.glow(c, b, 10, false),
						(i, o) -> mean(o) > mean(i) + 10 && !darker(i, o)),
				row("toneFilter", (c, b) -> HImageUtils.toneFilter(c, b, 1.0f, false),
						(i, o) -> Color.blue(o[0]) < Color.blue(i[0]) && Color.red(o[0]) > Color.red(i[0])),
				row("colorFilter", (c, b) -> HImageUtils.colorFilter(c, b, 1.0f, false),
						(i, o) -> Color.red(o[255]) > Color.red(i[255]) && Color.blue(o[255]) < Color.blue(i[255])),
				row("snow", (c, b) -> HImageUtils.snow(c, b, 0.6f, false),
						(i, o) -> count(o, x -> (x & 0xffffff) == 0xffffff) > 4 && changedOnlyToWhite(i, o)),
				row("motionBlur", (c, b) -> HImageUtils.motionBlur(c, b, 0.2f, false),
						(i, o) -> step(o, 7 * 16 + 2, 8 * 16 + 2) > step(i, 7 * 16 + 2, 8 * 16 + 2) * 0.8f
								&& step(o, 12 * 16 + 7, 12 * 16 + 8) < step(i, 12 * 16 + 7, 12 * 16 + 8) / 2),
				row("wave", (c, b) -> HImageUtils.wave(c, b, 5f, false), ViewerEffectsTest::moved),
				row("stretch", (c, b) -> HImageUtils.stretch(c, b, 2, 1.5f, false), ViewerEffectsTest::moved),
				row("saturation", (c, b) -> HImageUtils.saturation(c, b, 0.3f, false),
						(i, o) -> sat(o[17]) > sat(i[17]) && Math.abs(lum(o[17]) - lum(i[17])) < 3),
				row("penSketch", (c, b) -> HImageUtils.penSketch(c, b, 1, 1.4f, false),
						(i, o) -> lum(o[3 * 16 + 3]) > 230 && lum(o[7 * 16 + 3]) < 150),
				row("designSketch", (c, b) -> HImageUtils.designSketch(c, b, 2.0f, false),
						(i, o) -> distinct(o) < distinct(i) / 2 && lum(o[7 * 16 + 3]) < lum(o[3 * 16 + 3]) / 2),
				row("outlineSketch", (c, b) -> HImageUtils.outlineSketch(c, b, false),
						(i, o) -> all(o, x -> (x & 0xffffff) == 0 || (x & 0xffffff) == 0xffffff) && (o[7 * 16 + 3] & 0xffffff) == 0
								&& (o[3 * 16 + 3] & 0xffffff) == 0xffffff),
				row("pureColor", (c, b) -> HImageUtils.pureColor(c, b, 0, false),
						(i, o) -> o[17] == i[17] && grey(o[16 + 12]) && grey(o[12 * 16 + 3])),
				row("channelBalance", (c, b) -> HImageUtils.channelBalance(c, b, 0.8f, 1.15f, 1.05f, false),
						(i, o) -> Math.abs(Color.red(o[255]) - Color.red(i[255]) * 0.8f) <= 1
								&& Math.abs(Color.green(o[17]) - Color.green(i[17]) * 1.15f) <= 1),
				row("oldTv", (c, b) -> HImageUtils.oldTv(c, b, 1.5f, false),
						(i, o) -> mean(Arrays.copyOfRange(o, 16, 32)) < mean(Arrays.copyOfRange(o, 0, 16)) - 10 && sat(o[0]) < sat(i[0])),
				row("applyPattern", (c, b) -> HImageUtils.applyPattern(c, b, asset(c, "paper1.jpg"), false),
						(i, o) -> darker(i, o) && mean(o) < mean(i) - 3),
				row("blendPattern", (c, b) -> HImageUtils.blendPattern(c, b, asset(c, "paper8.png"), 2, false),
						(i, o) -> !Arrays.equals(i, o) && Math.abs(hue(o[255]) - hue(asset(c(), "paper8.png").getPixel(0, 0))) < 20));
	}

	/**
	 * The Robolectric application, used both to run the effects and to reload the same pattern
	 * asset inside blendPattern's check.
	 */
	static Context c() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Count of different packed colours; designSketch must cut it by more than half.
	 */
	static int distinct(int[] p) {
		HashSet<Integer> s = new HashSet<>();
		for (int c : p)
			s.add(c);
		return s.size();
	}

	static int count(int[] p, java.util.function.IntPredicate t) {
		return (int) Arrays.stream(p).filter(t).count();
	}

	/**
	 * True when no output pixel is more than one luma unit brighter than its input; the one unit
	 * absorbs rounding.
	 */
	static boolean darker(int[] i, int[] o) {
		for (int k = 0; k < i.length; k++)
			if (lum(o[k]) > lum(i[k]) + 1)
				return false;
		return true;
	}

	/**
	 * True when every pixel that changed became white in its RGB bits; alpha is masked off.
	 */
	static boolean changedOnlyToWhite(int[] i, int[] o) {
		for (int k = 0; k < i.length; k++)
			if (o[k] != i[k] && (o[k] & 0xffffff) != 0xffffff)
				return false;
		return true;
	}

	/** Pixels moved about: every output pixel is one of the input, and the picture changed. */
	static boolean moved(int[] i, int[] o) {
		// The set of input colours lets an output pass only if every pixel is one of the input
		// colours, and only if the picture changed.
		HashSet<Integer> s = new HashSet<>();
		for (int c : i)
			s.add(c);
		return !Arrays.equals(i, o) && all(o, s::contains);
	}

	final String name;
	final Effect effect;
	final BiFunction<int[], int[], Boolean> says;

	public ViewerEffectsTest(String name, Effect effect, BiFunction<int[], int[], Boolean> says) {
		this.name = name;
		this.effect = effect;
		this.says = says;
	}

	@Test
	public void changesPixelsAsItsNameSays() {
		int[] in = known();
		Bitmap src = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		src.setPixels(in, 0, 16, 0, 0, 16, 16);
		// copy(..., false) returns an immutable bitmap, so an effect has to produce a new bitmap.
		// Reading src back below shows whether its pixels were kept.
		src = src.copy(Bitmap.Config.ARGB_8888, false);
		Bitmap res = effect.apply(c(), src);
		int[] out = new int[256];
		// A stride of 16 fills the array row by row, the same layout that known() produced.
		res.getPixels(out, 0, 16, 0, 0, 16, 16);
		int[] after = new int[256];
		src.getPixels(after, 0, 16, 0, 0, 16, 16);
		assertArrayEquals("input untouched", in, after);
		// The general change check runs before the effect's own predicate, so an effect that hands
		// back its input fails here.
		assertFalse(Arrays.equals(in, out));
		assertTrue(name, says.apply(in, out));
	}
}
