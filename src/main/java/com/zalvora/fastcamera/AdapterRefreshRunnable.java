/*
 * Runs on the UI thread to redraw the file gallery, clear the current image index and hide the
 * progress indicator.
 */
package com.zalvora.fastcamera;

import android.widget.BaseAdapter;

class AdapterRefreshRunnable implements Runnable {
	final RotateFilesFramesTask owner;

	AdapterRefreshRunnable(RotateFilesFramesTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		((BaseAdapter)(owner.listener.files.galleryAdapter)).notifyDataSetChanged();
		owner.listener.files.currentImage = -1;
		owner.listener.files.hideProgress();
	}
}
