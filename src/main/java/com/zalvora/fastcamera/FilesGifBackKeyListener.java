/*
 * Back-key listener for GIFCreatorFromFiles: back release closes owner.popupWindow, resets
 * selectedPosition to -1 and refreshes the gallery; other keys return false and go on to the next
 * handler.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Consumes the back key while the frame popup is open.
 */
class FilesGifBackKeyListener implements View.OnKeyListener
{
	final GIFCreatorFromFiles owner;

	FilesGifBackKeyListener(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// It acts only on key-up, so a single press dismisses just once.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				owner.popupWindow.dismiss();
				// -1 means no selected frame, so the refreshed strip shows none marked.
				owner.selectedPosition = -1;
				((BaseAdapter) (owner.galleryAdapter)).notifyDataSetChanged();
			}
			// Key-down is consumed too, so back never reaches the activity here.
			ret = true;
		}
		return ret;
	}
}
