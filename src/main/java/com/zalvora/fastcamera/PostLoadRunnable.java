/*
 * Runs after loading ends: it refreshes the gallery through message 4, clears the current image
 * and hides progress.
 */
package com.zalvora.fastcamera;

class PostLoadRunnable implements Runnable {

	final ThumbnailLoader owner;

	PostLoadRunnable(ThumbnailLoader owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.owner.handler.sendEmptyMessage(4);
		owner.owner.currentImage = -1;
		owner.owner.hideProgress();
	}
}
