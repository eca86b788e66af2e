// Stand-in for Google Analytics' EasyTracker (v2/v3, not served by Maven Central). It records
// nothing and sends nothing: the screen start/stop calls are accepted and dropped.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * One shared instance is kept, created on the first getInstance call.
 */
public class EasyTracker {
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
