// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not on Maven Central). The kits need no start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static final Fabric instance = new Fabric();

	public static Fabric with(Context context, Kit... kits) {
		return instance;
	}
}
