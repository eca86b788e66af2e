package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store listing of the package id ending in Plus through an ACTION_VIEW market intent,
 * ignoring ActivityNotFoundException. It then sets exitRequested and finishes either way; unlike
 * RateAppListener, it leaves gaveStar unchanged.
 */
class RatePlusAppListener implements DialogInterface.OnClickListener {
	final CozyCamera camera;

	RatePlusAppListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri uri = Uri.parse("market://details?id=com.zalvora.fastcameraPlus");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra(
				"com.android.browser.application_id",
				this.camera.getPackageName());
		try {
			this.camera.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		this.camera.exitRequested = true;
		this.camera.finish();
	}

}
