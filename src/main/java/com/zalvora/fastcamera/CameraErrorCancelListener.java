/*
 * Closes the CozyCamera activity when the error dialog it is set on is cancelled, such as by back
 * or an outside touch; dismissing the dialog in other ways does not call it.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class CameraErrorCancelListener implements DialogInterface.OnCancelListener
{
	final CozyCamera camera;

	CameraErrorCancelListener(CozyCamera main)
	{
		this.camera = main;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		// Marks the exit as requested before the activity starts finishing.
		this.camera.exitRequested = true;
        this.camera.finish();
	}
}
