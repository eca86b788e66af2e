/*
 * A dialog that swallows the volume keys and handles every other key as usual.
 */
package com.zalvora.fastcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Progress dialog shown while a picture is taken. The volume keys are the shutter on the camera
 * screen, so they are consumed while it is shown.
 */
class LoadingDialog extends Dialog {

	final CozyCamera camera;

	LoadingDialog(CozyCamera owner, Context context, int theme) {
		super(context, theme);
		camera = owner;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key. The super call is skipped for the volume keys because
		// of short-circuiting, and other keys such as back keep their usual handling.
		return (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| super.onKeyDown(keyCode, event);
	}
}
