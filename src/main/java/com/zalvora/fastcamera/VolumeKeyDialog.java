/*
 * Dialog that swallows volume up and volume down presses by reporting them handled; every other
 * key falls through to the normal Dialog handling.
 */
package com.zalvora.fastcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

class VolumeKeyDialog extends Dialog {

	final GIFCreatorFromFiles owner;

	VolumeKeyDialog(GIFCreatorFromFiles owner, Context context, int theme) {
		super(context, theme);
		this.owner = owner;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
