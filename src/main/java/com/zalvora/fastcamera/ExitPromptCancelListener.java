/*
 * When the dialog is cancelled, marks camera.exitRequested and then finishes, so cancelling also
 * closes the camera.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class ExitPromptCancelListener implements DialogInterface.OnCancelListener {
	final CozyCamera camera;

	ExitPromptCancelListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.camera.exitRequested = true;
		this.camera.finish();
	}

}
