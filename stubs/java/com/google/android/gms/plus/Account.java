// Stand-in for Google Play services' com.google.android.gms.plus.Account (not on Maven Central): the
// account API behind Plus.AccountApi.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
	void clearDefaultAccount(GoogleApiClient googleApiClient);

	String getAccountName(GoogleApiClient googleApiClient);
}
