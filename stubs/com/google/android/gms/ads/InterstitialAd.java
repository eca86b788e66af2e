// Stand-in for Google Mobile Ads' InterstitialAd. No ad network is reached: loadAd fetches nothing,
// so isLoaded() stays false and show() does nothing, unless a test's own call to setLoaded(true)
// makes an ad "loaded"; show() then reports it shown and closed through the listener.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * show clears the loaded flag, so each setLoaded(true) yields one onAdClosed; onAdLoaded and
 * onAdFailedToLoad never fire.
 */
public class InterstitialAd {
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** For tests only: the app never calls this. */
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		if (listener != null)
			listener.onAdClosed();
	}
}
