// Stand-in for Google Mobile Ads' AdRequest: an empty request, built and handed to InterstitialAd.
// Nothing is ever sent anywhere.
package com.google.android.gms.ads;

/**
 * build returns a new, empty request.
 */
public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
