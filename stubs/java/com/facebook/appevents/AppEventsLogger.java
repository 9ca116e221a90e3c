// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. Nothing is logged.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
