// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served by Maven Central).
// Ads are an outside service: nothing is fetched here. Only the callbacks the app overrides exist.
package com.google.android.gms.ads;

/**
 * Every callback body is empty.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
