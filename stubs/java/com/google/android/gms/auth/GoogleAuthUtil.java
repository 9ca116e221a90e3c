// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not on Maven Central).
// The token is made from the account name ("google:" + account), so the backend stand-in can take it as
// the social identity. While the system property "stub.google.consent" is "true", the user's consent is
// needed first: getToken throws UserRecoverableAuthException with the consent screen's intent.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty()) {
			throw new GoogleAuthException("No account");
		}
		if (Boolean.getBoolean("stub.google.consent")) {
			throw new UserRecoverableAuthException("Consent needed", new Intent("stub.google.CONSENT"));
		}
		return "google:" + accountName;
	}

	/**
	 * Empty here; Play services removes the token from its cache.
	 */
	public static void clearToken(Context context, String token) {
	}
}
