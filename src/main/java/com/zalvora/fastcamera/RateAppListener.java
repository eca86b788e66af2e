/*
 * On the dialog button, records gaveStar and tries to open the app's store listing with an
 * ACTION_VIEW market intent, dropping an ActivityNotFoundException. It then sets exitRequested and
 * finishes, so the camera closes whether or not the store opened.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RateAppListener implements DialogInterface.OnClickListener {
	final CozyCamera camera;

	RateAppListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CameraCommon.gaveStar = true;
		Uri uri = Uri
				.parse("market://details?id=com.zalvora.fastcamera");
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
