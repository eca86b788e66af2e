package com.zalvora.fastcamera;

import android.content.DialogInterface;

class DialogCancelListener2 implements DialogInterface.OnCancelListener
{
	final CozyCamera camera;

	DialogCancelListener2(CozyCamera main)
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
