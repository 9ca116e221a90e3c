// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not on Maven Central).
package com.google.android.gms.common.api;

public final class Scope {

	final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}
}
