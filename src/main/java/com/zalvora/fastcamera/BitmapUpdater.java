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

		// If loading or showing the thumbnail fails, the preview keeps its current image.
		try {
			bitmap = CameraCommon.loadLatestThumbnail();
			this.camera.galleryButton.setImageBitmap(bitmap);
		} catch (Exception e) {
			return;
		}
	}
}
