/*
 * Handles the start-frame button in the popup of the file-based GIF maker. It plays the button's
 * press animation and moves the range start to the frame tapped in the gallery. It then closes the
 * popup, clears the selection and redraws the gallery.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

/**
 * Makes the selected frame the start of the range.
 */
class FilesSetStartFrameListener implements View.OnClickListener {
	final GIFCreatorFromFiles owner;
	private final Animation animation;

	FilesSetStartFrameListener(GIFCreatorFromFiles owner, Animation animation) {
		this.owner = owner;
		this.animation = animation;
	}

	@Override
	public void onClick(View view) {
		owner.btnStart.startAnimation(animation);
		owner.startFrameIndex = owner.selectedPosition;
		// The end is pushed forward if needed, so start never passes end.
		if (owner.selectedPosition > owner.endFrameIndex) {
			owner.endFrameIndex = owner.selectedPosition;
		}
		owner.popupWindow.dismiss();
		// The position is cleared only after it has been copied into both range ends. -1 means no
		// frame is selected.
		owner.selectedPosition = -1;
		((BaseAdapter) (owner.galleryAdapter)).notifyDataSetChanged();
	}
}
