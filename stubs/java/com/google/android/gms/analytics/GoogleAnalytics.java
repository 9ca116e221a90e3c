// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not on Maven Central).
// Nothing is reported.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void enableAutoActivityReports(Application application) {
	}

	/**
	 * The real method reads tracker settings from this resource; here ignored.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
