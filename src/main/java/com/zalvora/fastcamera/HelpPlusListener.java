/*
 * Handles the Plus button in the help popup. It closes the popup, plays a press animation on the
 * button and opens a market link for the Plus package. If nothing can open the link, the tap does
 * nothing further.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

/**
 * Plus button inside the help popup: opens the store page of the Plus version. The activity
 * stays open.
 */
class HelpPlusListener implements View.OnClickListener {
	private final Button button;
	final CozyCamera camera;

	HelpPlusListener(CozyCamera camera, Button button) {
		this.camera = camera;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		try {
			// The exception from dismissing the popup is swallowed, so the link still opens.
			this.camera.helpPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(200);
		// A 200 ms grow from 80% to full size around the button's centre.
		this.button.startAnimation(sa);
		Uri uri = Uri.parse("market://details?id=com.zalvora.fastcameraPlus");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// This is the browser's application-id extra, set to this package, for the case where a
		// browser handles the link.
		intent.putExtra("com.android.browser.application_id", this.camera.getPackageName());
		try {
			// With no app for market links the exception is ignored and nothing opens.
			this.camera.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
