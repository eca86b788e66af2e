/*
 * On this dialog button, sets camera.exitRequested and then calls finish, so this choice also
 * closes the camera.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class ExitPromptNoListener implements DialogInterface.OnClickListener {
	final CozyCamera camera;

	ExitPromptNoListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.camera.exitRequested = true;
		this.camera.finish();
	}

}
