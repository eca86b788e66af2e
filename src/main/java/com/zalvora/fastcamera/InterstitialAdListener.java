/*
 * Ad callback held by the camera activity.
 */
package com.zalvora.fastcamera;

import com.google.android.gms.ads.AdListener;

/**
 * The interstitial is shown on the exit press instead of finishing, so closing it finishes.
 */
class InterstitialAdListener extends AdListener {
	final CozyCamera camera;

	InterstitialAdListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onAdClosed() {
		// Closing the interstitial finishes the camera activity.
		this.camera.finish();
	}
}
