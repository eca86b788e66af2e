package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles message code 0 only; every other code is ignored.
 */
@SuppressLint("HandlerLeak")
class DialogCancelHandler extends Handler {
	final CozyCamera camera;
	private final AlertDialog.Builder dialogBuilder;

	public DialogCancelHandler(CozyCamera camera, CozyCamera activity, AlertDialog.Builder dialogBuilder) {
		this.camera = camera;
		this.dialogBuilder = dialogBuilder;
		new WeakReference<CozyCamera>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 0:
				// This only affects dialogs built from this builder after the change, not one
				// already showing.
				this.dialogBuilder.setCancelable(true);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
}
