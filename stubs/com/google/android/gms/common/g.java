// Stand-in for Google Play services' availability check, called as written by CameraCommon.init
// (the obfuscated name of GooglePlayServicesUtil.isGooglePlayServicesAvailable). It answers 0
// (SUCCESS, services present), so the app's own ad code runs through the ad stand-in.
package com.google.android.gms.common;

import android.content.Context;

public final class g {
	private g() {
	}

	public static int a(Context context) {
		return 0;
	}
}
