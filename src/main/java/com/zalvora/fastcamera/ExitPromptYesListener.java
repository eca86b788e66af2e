/*
 * On this dialog button, marks camera.exitRequested before finishing, so the flag is set when the
 * close begins.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class ExitPromptYesListener implements DialogInterface.OnClickListener {
	final CozyCamera camera;

	ExitPromptYesListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.camera.exitRequested = true;
		this.camera.finish();
	}

}
