/*
 * Takes over the back key. On ACTION_UP it cancels message 22 and closes the option popup,
 * swallowing an IllegalArgumentException. Both down and up back events return true; other keys
 * pass on as false.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class DialogKeyListener implements View.OnKeyListener {
	final CozyCamera camera;

	DialogKeyListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				this.camera.handler.removeMessages(22);
				try {
					this.camera.optionPopup.dismiss();
				} catch (IllegalArgumentException e) {
					return true;
				}
			}
			return true;
		}
		return false;
	}
}
