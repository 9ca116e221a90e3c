// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not on Maven Central). Nothing is reported.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

	private static final Crashlytics instance = new Crashlytics();

	public final CrashlyticsCore core = new CrashlyticsCore();

	public static Crashlytics getInstance() {
		return instance;
	}

	public static void logException(Throwable throwable) {
	}
}
