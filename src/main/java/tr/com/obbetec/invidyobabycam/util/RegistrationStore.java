/*
 * Keeps a registration id in the default shared preferences along with the app version code and an
 * expiry time, and decides whether a new registration is needed. getRegistrationId returns the
 * stored id only when it is non-empty, was saved under the current version code and has not
 * expired; in every other case it returns an empty string. needsRegistration combines the expiry
 * check with that result, and saveRegistrationId writes id, version and expiry in one commit.
 * isPlayServicesAvailable is independent and reports whether Google Play services report SUCCESS.
 */
package tr.com.obbetec.invidyobabycam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.sql.Timestamp;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;

public class RegistrationStore {

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.length() == 0) {
            Logger.logInfo("CamServer", "Registration not found.");
            return "";
        }
        // Check if app was updated or registration is expired.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Logger.logInfo("CamServer", "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            InvidyoStreamingServerApplication.logException(e);
            // The app's own package is looked up; if that fails, the checked exception becomes
            // unchecked and reaches callers of getRegistrationId, needsRegistration and
            // saveRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // checks if the information is not stale
        long onServerExpirationTimeMs = prefs.getLong("onServerExpirationTimeMs", -1);
        return System.currentTimeMillis() > onServerExpirationTimeMs;
    }

    public static boolean needsRegistration(Context context) {
        // True when the registration has expired or no usable id remains (none stored, or stored
        // by another app version).
        return isRegistrationExpired(context) || getRegistrationId(context).length() == 0;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void saveRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersionCode(context);
        Logger.logInfo("CamServer", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // Registration expires after one week.
        long expirationTime = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
        Logger.logInfo("CamServer", "Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        editor.commit();
    }
}
