/*
 * On this dialog button, sets camera.exitRequested before calling finish, so the flag already
 * holds when finishing starts.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class ExitPromptAckListener implements DialogInterface.OnClickListener {
	final CozyCamera camera;

	ExitPromptAckListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.camera.exitRequested = true;
		this.camera.finish();
	}
}
