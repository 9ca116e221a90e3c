package tr.com.obbetec.invidyobabycam;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.c;
import com.google.android.gms.plus.d;

public class GoogleSignInHelper implements
        c.b, c.c {

    /* Client for accessing Google APIs */
    private c client;

    /**
     * Builds a Google API client with this object as both callbacks, then starts connecting. Each
     * call replaces any previous client.
     */
    public void connect(Context context) {

        client = new c.a(context)
                .a((c.b) this)
                .a((c.c) this)
                .a(d.c)
                .a(d.d)
                .a(new Scope("email"))
                .b();
        client.b();

    }

    @Override
    public void a(ConnectionResult connectionResult) {

    }

    @Override
    public void a(Bundle bundle) {
        // Once connected, the client is used once, disconnected and dropped, so the next use needs
        // a fresh connect.
        d.h.a(client);
        client.c();
        client = null;
    }

    @Override
    public void a(int i) {

    }
}
