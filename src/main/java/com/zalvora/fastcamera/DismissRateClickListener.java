/*
 * Closes the help popup, animates the stored button, records CameraCommon.gaveStar and opens the
 * app's store listing through an ACTION_VIEW intent on a market URI.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

class DismissRateClickListener implements View.OnClickListener {
	private final Button button;
	final CozyCamera camera;

	DismissRateClickListener(CozyCamera camera, Button button) {
		this.camera = camera;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		try {
			// The popup is dismissed first, so it closes even if launching the store fails later.
			this.camera.helpPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(200);
		this.button.startAnimation(sa);
		// Set before the launch, so it stays true even when no activity handles the intent.
		CameraCommon.gaveStar = true;
		Uri uri = Uri
				.parse("market://details?id=com.zalvora.fastcamera");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra(
				"com.android.browser.application_id",
				this.camera.getPackageName());
		// With no app for the market scheme, startActivity throws ActivityNotFoundException; it is
		// dropped and nothing else happens.
		try {
			this.camera.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

}
