// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not on Maven Central).
// Hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> params) {
	}
}
