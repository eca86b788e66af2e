// Stand-in for the analytics tracker as CozyCamera calls it under its obfuscated name
// (p.a(Context) = getInstance, a(Activity) = activityStart, b(Activity) = activityStop).
// It is the same stand-in as EasyTracker: nothing is sent.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class p extends EasyTracker {
	private static p instance;

	public static synchronized p a(Context context) {
		if (instance == null)
			instance = new p();
		return instance;
	}

	public void a(Activity activity) {
		activityStart(activity);
	}

	public void b(Activity activity) {
		activityStop(activity);
	}
}
