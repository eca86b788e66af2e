/*
 * Closes the help popup on any back key event, down or up, and ignores an IllegalArgumentException
 * from dismiss. It returns false, so the key still reaches other handlers.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class BackKeyDismissListener implements View.OnKeyListener {
	final CozyCamera camera;

	BackKeyDismissListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				this.camera.helpPopup.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
		return false;
	}
}
