/*
 * Each time it is run, shows the help popup centered on surfaceLayout with zero x and y offsets.
 */
package com.zalvora.fastcamera;

import android.view.Gravity;

class ShowPopupRunnable implements Runnable {
	final CozyCamera camera;

	ShowPopupRunnable(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void run() {
		this.camera.helpPopup.showAtLocation(this.camera.surfaceLayout, Gravity.CENTER, 0, 0);
	}
}
