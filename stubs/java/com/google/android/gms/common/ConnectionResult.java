// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not on Maven Central).
// The stand-in client never fails to connect, so no result ever carries a resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
