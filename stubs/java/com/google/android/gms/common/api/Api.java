// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not on Maven Central): the
// handle of an API that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {
}
