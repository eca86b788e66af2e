/*
 * Turns a dialog cancel into message 5 on the owner's handler, which hides progress and stops the
 * worker.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final GIFCreatorFromFiles owner;

	CancelListener(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		owner.handler.sendEmptyMessage(5);
	}
}
