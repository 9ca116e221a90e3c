package tr.com.obbetec.invidyobabycam;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class GoogleSignInHelper implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /* Client for accessing Google APIs */
    private GoogleApiClient client;

    /**
     * Builds a Google API client with this object as both callbacks, then starts connecting. Each
     * call disconnects and replaces any previous client.
     */
    public void connect(Context context) {

        if (client != null)
            client.disconnect();
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(new Scope("email"))
                .build();
        client.connect();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once connected, the client is used once, disconnected and dropped, so the next use needs
        // a fresh connect.
        Plus.AccountApi.clearDefaultAccount(client);
        client.disconnect();
        client = null;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
