// Stand-in for Google Play services' availability check, called by CameraCommon.init. It answers 0
// (SUCCESS, services present), so the app's own ad code runs through the ad stand-in.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Answers 0 for any context without checking the device.
 */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
