/*
 * On the dialog's cancel callback, sets exitRequested first and then calls finish on the camera.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class ExitPromptDismissListener implements DialogInterface.OnCancelListener {
	final CozyCamera camera;

	ExitPromptDismissListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.camera.exitRequested = true;
		this.camera.finish();
	}

}
