/*
 * Tracks slider drags in camera.isZooming, which CameraControlsTouchListener reads to ignore
 * control touches. Each progress change is applied as zoom while a camera is open and no shot or
 * save is in progress.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final CozyCamera camera;

	ZoomSeekBarListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.camera.isZooming = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.camera.isZooming = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is not checked, so a progress set from code is applied as zoom too.
		if (this.camera.previewSurface != null) {
			if (this.camera.previewSurface.camera != null) {
				if (!this.camera.shutterPressed && !CameraCommon.isSaving) {
					// While focusing, message 7 is queued 500 ms later, but the zoom is still
					// applied at once.
					if (this.camera.focusing) this.camera.handler.sendEmptyMessageDelayed(7, 500);
					this.camera.applyZoom(progress);
				}
			}
		}
	}
}
