/*
 * On click plays a 200 ms shrink-to-full-size animation on the stored button, which need not be
 * the clicked view, then dismisses the help popup, ignoring an IllegalArgumentException.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

class DismissButtonClickListener implements View.OnClickListener {
	private final Button button;
	final CozyCamera camera;

	DismissButtonClickListener(CozyCamera camera, Button button) {
		this.camera = camera;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(200);
		this.button.startAnimation(sa);
		try {
			this.camera.helpPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
