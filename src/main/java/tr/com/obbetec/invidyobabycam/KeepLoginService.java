/*
 * Keeps the user's server session alive. The service loop calls refreshLogin, waits
 * sessionTimeoutMs and repeats until onDestroy interrupts its thread. The static login method
 * performs a single keep-login with the stored credentials and records success in lastLoginTime.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicLong;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;

public class KeepLoginService extends IntentService {

    /**
     * Wall-clock time in milliseconds of the last successful login call; 0 means never or failed
     * last time.
     */
    public static final AtomicLong lastLoginTime = new AtomicLong(0);

    /** The thread running the loop, interrupted when the service is destroyed. */
    private volatile Thread worker;

    public KeepLoginService() {
        super("KeepLoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        worker = Thread.currentThread();
        // Runs until interrupted, which onDestroy does; IntentService handles one intent at a
        // time, so this loop occupies its single worker thread.
        while (true) {
            refreshLogin();
            synchronized (this) {
                try {
                    // Waiting on this object's monitor instead of sleeping lets the interrupt from
                    // onDestroy end the wait through InterruptedException, which exits the loop.
                    wait(ServerConstants.sessionTimeoutMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null)
            worker.interrupt();
    }

    /**
     * Static synchronized, so calls serialize on the class lock. If no username is in memory,
     * credentials and social login data are loaded from preferences, with missing keys becoming
     * empty strings, before calling the server. Only the exact reply success sets lastLoginTime to
     * now; any other reply resets it to 0.
     */
    public static synchronized String login() {
        if (InvidyoStreamingServerApplication.getUsername() == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InvidyoStreamingServerApplication
                    .getAppContext());
            InvidyoStreamingServerApplication.setUsername(prefs.getString("invidyoUsername", ""));
            InvidyoStreamingServerApplication.setPassword(prefs.getString("invidyoPassword", ""));
            InvidyoStreamingServerApplication.setSocialLogin(prefs.getString("socialPlatform", ""));
            InvidyoStreamingServerApplication.setSocialAccessToken(prefs.getString("socialAccessToken", ""));
        }
        String res = VmsClient.keepLogin(InvidyoStreamingServerApplication.getUsername(),
                InvidyoStreamingServerApplication.getPassword(), InvidyoStreamingServerApplication.getSocialLogin(),
                InvidyoStreamingServerApplication.getSocialAccessToken(), InvidyoStreamingServerApplication.debugEnabled);
        Logger.logInfo("Obbetec", "Keeplogin returning " + res);
        if ("success".equals(res)) {
            lastLoginTime.set(System.currentTimeMillis());
        } else {
            lastLoginTime.set(0);
        }
        return res;
    }

    /**
     * Uses the in-memory credentials only, skips the call when there is no network, discards the
     * server reply and leaves lastLoginTime unchanged.
     */
    public static void refreshLogin() {
        if (VmsClient.isNetworkConnected(InvidyoStreamingServerApplication.getAppContext())) {
            VmsClient.keepLogin(InvidyoStreamingServerApplication.getUsername(), InvidyoStreamingServerApplication.getPassword(),
                    InvidyoStreamingServerApplication.getSocialLogin(), InvidyoStreamingServerApplication.getSocialAccessToken(),
                    InvidyoStreamingServerApplication.debugEnabled);
        }
    }
}
