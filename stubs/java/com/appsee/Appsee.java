// Stand-in for the Appsee SDK's com.appsee.Appsee (not on Maven Central). Nothing is recorded.
package com.appsee;

import android.view.View;

import java.util.Map;

public final class Appsee {

	public static void start(String apiKey) {
	}

	public static void setUserId(String userId) {
	}

	public static void addEvent(String eventName, Map<String, Object> properties) {
	}

	public static void markViewAsSensitive(View view) {
	}
}
