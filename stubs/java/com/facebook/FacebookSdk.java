// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (not on Maven Central in the version used).
// There is nothing to initialise.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
