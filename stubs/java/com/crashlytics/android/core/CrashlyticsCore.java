// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (not on Maven Central).
package com.crashlytics.android.core;

public class CrashlyticsCore {

	/**
	 * The identifier is dropped here; Crashlytics attaches it to later crash reports.
	 */
	public void setUserIdentifier(String identifier) {
	}
}
