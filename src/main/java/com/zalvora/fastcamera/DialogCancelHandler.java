package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;


/**
 * On message 0, makes the given AlertDialog cancelable. Any other message is ignored, and any
 * exception thrown while handling a message is caught and dropped.
 */
@SuppressLint("HandlerLeak")
class DialogCancelHandler extends Handler {
	final CozyCamera camera;
	private final AlertDialog dialog;

	public DialogCancelHandler(CozyCamera camera, CozyCamera activity, AlertDialog dialog) {
		this.camera = camera;
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 0:
				// The dialog already showing becomes cancelable.
				this.dialog.setCancelable(true);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
}
