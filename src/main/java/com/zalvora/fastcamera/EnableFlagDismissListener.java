/*
 * On click turns CameraCommon.autoSave on, cancels pending message 22 and dismisses the option
 * popup, ignoring an IllegalArgumentException.
 */
package com.zalvora.fastcamera;

import android.view.View;

class EnableFlagDismissListener implements View.OnClickListener {
	final CozyCamera camera;

	EnableFlagDismissListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(View v) {
		CameraCommon.autoSave = true;
		this.camera.handler.removeMessages(22);
		try {
			this.camera.optionPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
