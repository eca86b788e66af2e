/*
 * On click turns CameraCommon.autoSave off, cancels pending message 22 and dismisses the option
 * popup, ignoring an IllegalArgumentException.
 */
package com.zalvora.fastcamera;

import android.view.View;

class DisableFlagDismissListener implements View.OnClickListener {
	final CozyCamera camera;

	DisableFlagDismissListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(View v) {
		CameraCommon.autoSave = false;
		this.camera.handler.removeMessages(22);
		try {
			this.camera.optionPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
