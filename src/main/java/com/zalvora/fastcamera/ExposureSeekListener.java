/*
 * Forwards the exposure bar's progress to CozyCamera.applyExposure on every change, whether from
 * the user or from code, since fromUser is not checked; touch start and stop do nothing.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

/**
 * Exposure bar: its 0..100 progress goes to applyExposure.
 */
class ExposureSeekListener implements SeekBar.OnSeekBarChangeListener {
	final CozyCamera camera;

	ExposureSeekListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.camera.applyExposure(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
