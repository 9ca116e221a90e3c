// Stand-in for Google Play services' com.google.android.gms.plus.Plus (not on Maven Central; the Plus API
// was shut down). The signed-in account is the system property "stub.google.account", by default
// parent@example.com.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api();

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final Account AccountApi = new Account() {
		// Empty here, so the account stays; Play services clears the default account.
		@Override
		public void clearDefaultAccount(GoogleApiClient googleApiClient) {
		}

		@Override
		public String getAccountName(GoogleApiClient googleApiClient) {
			return System.getProperty("stub.google.account", "parent@example.com");
		}
	};
}
