package com.zalvora.fastcamera;

import android.graphics.Bitmap;

class BitmapUpdater implements Runnable
{
    final CozyCamera camera;

	BitmapUpdater(CozyCamera main)
	{
        this.camera = main;
	}

	@Override
	public void run()
	{
		Bitmap bitmap;

		// The thumbnail is loaded on this thread and shown on the UI thread. If loading fails,
		// the gallery button keeps its current image.
		try {
			bitmap = CameraCommon.loadLatestThumbnail();
			this.camera.galleryButton.post(() -> this.camera.galleryButton.setImageBitmap(bitmap));
		} catch (Exception e) {
			return;
		}
	}
}
