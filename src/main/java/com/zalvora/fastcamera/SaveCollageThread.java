/*
 * A background job for the burst viewer.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Composes frames spread evenly over the burst into one picture of the frame's size, a grid of
 * 2x2, 3x3 or 4x4 cells by CameraCommon.collageType, and saves it with a thumbnail.
 */
class SaveCollageThread extends Thread {
	final BurstShotViewer viewer;

	SaveCollageThread(BurstShotViewer viewer) {
		this.viewer = viewer;
	}

	/** Cells per side: collageType 0 is 2x2, 2 is 4x4, any other 3x3 (as the collage icon). */
	static int gridSize(int collageType) {
		return collageType == 0 ? 2 : collageType == 2 ? 4 : 3;
	}

	@Override
	public void run() {
		// Each frame is drawn into its own cell, and every drawn cell sends a count-down message.
		int n = gridSize(CameraCommon.collageType);
		int count = CameraCommon.totalCount;
		Bitmap collage = null;
		boolean saved = false;
		try {
			Canvas canvas = null;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// With no frames the loop never runs, so collage stays null and nothing is saved.
			for (int cell = 0; cell < n * n && count > 0; cell++) {
				// Frame index = cell*count/(n*n). With 10 frames and 2x2, the cells take frames 0,
				// 2, 5 and 7. With 3 frames and 3x3, each frame fills three cells.
				byte[] jpeg = CameraCommon.frameAux[cell * count / (n * n)];
				Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				if (collage == null) {
					// The first decoded frame fixes the collage size, so the collage matches the
					// frame size.
					collage = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(collage);
				}
				// The cell size uses integer division, so 640/3 gives 213-pixel cells and leaves a
				// 1-pixel strip.
				int w = collage.getWidth() / n;
				int h = collage.getHeight() / n;
				int x = cell % n * w;
				int y = cell / n * h;
				canvas.drawBitmap(frame, null, new Rect(x, y, x + w, y + h), paint);
				frame.recycle();
				// This reports the cells still to draw, e.g. 15 after the first cell of a 4x4
				// grid.
				viewer.handler.obtainMessage(BurstShotViewer.MSG_COUNT_DOWN, n * n - cell - 1, 0).sendToTarget();
			}
			if (collage != null)
				saved = CameraCommon.saveBitmapWithThumb(CameraCommon.saveDir, CameraCommon.thumbDir, collage, 0,
						CameraCommon.frameInfos[CameraCommon.convertQueue.getIndex(0)]) != null;
		} catch (Throwable t) {
			// Any failure, out-of-memory included, leaves saved false; the collage is still
			// recycled and MSG_SAVE_DONE is still sent.
			System.gc();
		}
		if (collage != null)
			collage.recycle();
		viewer.handler.obtainMessage(BurstShotViewer.MSG_SAVE_DONE, saved ? 1 : 0, 0, this).sendToTarget();
	}
}
