/*
 * Handles long presses on three controls. The timer button toggles timer mode. The effect button
 * opens the mode dialog anchored on surfaceLayout. The GIF-rewind button posts message 10 when
 * CameraCommon.convertQueue exists. These ids return true and consume the long press, even when no
 * message is sent; any other id returns false.
 */
package com.zalvora.fastcamera;

import android.view.View;

class ControlLongClickListener implements View.OnLongClickListener {
	final CozyCamera camera;

	ControlLongClickListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onLongClick(View v) {
		boolean proceed = true;
		switch (v.getId()) {
		case R.id.BtnTimer:
			this.camera.timerMode = !this.camera.timerMode;
			if (this.camera.timerMode)
				this.camera.enableTimerMode();
			else {
				// Turning timer mode off restores the burst button from CameraCommon.controlsShown.
				this.camera.disableTimerMode();
				this.camera.slideInControls(CameraCommon.controlsShown);
			}
			break;
		case R.id.BtnEffect:
			this.camera.showModeDialog(this.camera.surfaceLayout);
			break;
		case R.id.BtnGifRewind:
			if (CameraCommon.convertQueue != null)
				this.camera.handler.sendEmptyMessage(10);
			break;
		default:
			proceed = false;
			break;
		}
		return proceed;
	}
}
