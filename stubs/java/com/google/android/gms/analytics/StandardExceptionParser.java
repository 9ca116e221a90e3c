// Stand-in for Google Play services' com.google.android.gms.analytics.StandardExceptionParser (not on Maven
// Central): describes an exception by its class and the thread it was thrown on.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		return t.getClass().getSimpleName() + " {" + threadName + "}";
	}
}
