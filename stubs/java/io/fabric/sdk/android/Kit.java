// Stand-in for Fabric's io.fabric.sdk.android.Kit (not on Maven Central).
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
