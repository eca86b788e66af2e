/*
 * Keeps a bitmap and an orientation for an optional ImageView and reports to a handler by message
 * code. initialize or attachHandler must run before showBitmap or clear for any message to go out,
 * because send drops a null handler and codes below zero; attachHandler also turns reset messages
 * off. With a null view the bitmap and orientation are still stored, and getBitmap falls back to
 * the stored bitmap. release drops the handler first, so later calls send nothing.
 */
package com.zalvora.Common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Shows a bitmap in an ImageView and tells a handler when a bitmap was shown (shownWhat) or the
 * shown image was dropped (resetWhat). It never recycles bitmaps: the caller owns them.
 */
public class ImageViewController {

	final Activity activity;
	final ImageView view;
	Handler handler;
	int shownWhat = -1;
	int resetWhat = -1;
	Bitmap bitmap;
	/**
	 * -2 means no orientation yet, and showBitmap treats an incoming -2 as keep the current value.
	 */
	int orientation = -2;

	public ImageViewController(Activity activity, ImageView view) {
		this.activity = activity;
		this.view = view;
	}

	public void initialize(Handler handler, int shownWhat, int resetWhat) {
		this.handler = handler;
		this.shownWhat = shownWhat;
		this.resetWhat = resetWhat;
	}

	public void attachHandler(Handler handler, int shownWhat) {
		this.handler = handler;
		this.shownWhat = shownWhat;
		this.resetWhat = -1;
	}

	/**
	 * orientation -2 keeps the current one; opacity is in percent. The zoom limits are not used.
	 */
	public void showBitmap(Bitmap bitmap, int orientation, int opacity, int minZoom, int maxZoom) {
		this.bitmap = bitmap;
		if (orientation != -2) {
			this.orientation = orientation;
		}
		if (view == null) {
			return;
		}
		view.setImageBitmap(bitmap);
		// Percent becomes alpha by integer math: 100 gives 255 and 50 gives 127; values outside
		// 0..100 are clamped, so 150 still gives 255 and -10 gives 0.
		view.setImageAlpha(Math.max(0, Math.min(255, opacity * 255 / 100)));
		view.invalidate();
		if (bitmap != null) {
			send(shownWhat);
		}
	}

	/** The bitmap the view shows now, or null. */
	public Bitmap getBitmap() {
		if (view != null) {
			Drawable d = view.getDrawable();
			return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		}
		return bitmap;
	}

	public int getOrientation() {
		return orientation;
	}

	public void clear() {
		bitmap = null;
		if (view != null) {
			view.setImageDrawable(null);
		}
		send(resetWhat);
	}

	public void release() {
		handler = null;
		bitmap = null;
		if (view != null) {
			view.setImageDrawable(null);
		}
	}

	void send(int what) {
		Handler h = handler;
		if (h != null && what >= 0) {
			h.sendEmptyMessage(what);
		}
	}
}
