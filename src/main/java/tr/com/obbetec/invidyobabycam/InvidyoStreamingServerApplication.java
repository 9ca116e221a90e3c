/*
 * Holds the app's process-wide state in static fields, such as credentials, device identifiers,
 * device mode, camera and feature flags and the watcher list, for any code to read through static
 * getters. onCreate stores the application context first and then starts crash reporting, sets
 * fonts, initializes video quality and reads device identifiers. trackEvent and logException send
 * each event to Google Analytics, Crashlytics and Appsee, each gated by its own ServerConstants
 * flag. Device mode is the only value written to SharedPreferences here; the other fields live
 * only as long as the process.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.appsee.Appsee;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoTrackQuality;
import tr.com.obbetec.invidyobabycam.util.FontLoader;
import tr.com.obbetec.invidyobabycam.util.NotificationDetail;

public class InvidyoStreamingServerApplication extends Application {

    /**
     * Set once in onCreate; every static helper that needs a Context reads it, so calls made
     * before onCreate see null.
     */
    private static Context appContext;

    private static String username;

    private static String password;

    private static String uniqueIdentifier;

    public static boolean debugEnabled = true;

    private static String userId;

    private static String macId;

    private static boolean frontCamera = false;

    /**
     * StreamWatchActivity2 is the starting value of the public, mutable defaultActivity.
     */
    private static final Class<?> defaultActivityClass = StreamWatchActivity2.class;

    private static DeviceMode deviceMode;

    /**
     * Shared mutable list handed out by getWatchers; it starts with room for 10 entries but has no
     * size limit.
     */
    private static List<NotificationDetail> watchers = new ArrayList<>(10);

    public static Class<?> defaultActivity = defaultActivityClass;

    private static String deviceId;

    /**
     * Starts as an empty string rather than null.
     */
    private static String socialLogin = "";

    private static String socialAccessToken;

    private static Boolean hasFlash = true;

    private static Boolean hasFace = true;

    public enum DeviceMode {
        BABY, PARENT
    }

    /**
     * Identifies the tracker to use for tracking.
     */
    public enum TrackerId {
        APP_TRACKER,
    }

    public static boolean isFrontCamera() {
        return frontCamera;
    }

    public static void setFrontCamera(boolean frontCamera) {
        Logger.logInfo("Obbetec", "Setting front camera to " + frontCamera);
        InvidyoStreamingServerApplication.frontCamera = frontCamera;
    }

    /**
     * Lazily loads the mode from preferences on first call and caches it; a stored empty string
     * leaves it null, so callers must handle null. valueOf throws IllegalArgumentException if the
     * stored text is not BABY or PARENT.
     */
    public static DeviceMode getDeviceMode() {
        if (deviceMode == null) {
            String mode = PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .getString("deviceMode", "");
            if (mode != null && !mode.isEmpty()) {
                deviceMode = DeviceMode.valueOf(mode);
            }
        }
        return deviceMode;
    }

    /**
     * Updates the cache and writes through with commit, which saves synchronously; null is stored
     * as an empty string, which getDeviceMode reads back as null.
     */
    public static void setDeviceMode(DeviceMode deviceMode) {
        InvidyoStreamingServerApplication.deviceMode = deviceMode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        if (deviceMode != null) {
            prefs.edit().putString("deviceMode", deviceMode.toString()).commit();
        } else {
            prefs.edit().putString("deviceMode", "").commit();
        }
    }

    public static List<NotificationDetail> getWatchers() {
        return watchers;
    }

    /**
     * One tracker per TrackerId; APP_TRACKER is the only key.
     */
    EnumMap<TrackerId, Tracker> trackers = new EnumMap<>(TrackerId.class);

    /**
     * Creates the tracker on first request from the R.xml.app_tracker config with activity
     * auto-reports and advertising id collection on; synchronized so that concurrent first callers
     * share one instance.
     */
    synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports((Application) getAppContext());
            Tracker tracker = analytics.newTracker(R.xml.app_tracker);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }

    public static String getAppUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        InvidyoStreamingServerApplication.userId = userId;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        InvidyoStreamingServerApplication.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        InvidyoStreamingServerApplication.password = password;
    }

    public static void showToast(String message) {
        Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppDeviceId() {
        return deviceId;
    }

    public static String getMacId() {
        return macId;
    }

    public static void setMacId(String macId) {
        InvidyoStreamingServerApplication.macId = macId;
    }

    public static String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public static String getSocialLogin() {
        return socialLogin;
    }

    public static void setSocialLogin(String socialLogin) {
        InvidyoStreamingServerApplication.socialLogin = socialLogin;
    }

    public static Boolean getHasFlash() {
        return hasFlash;
    }

    public static void setHasFlash(Boolean hasFlash) {
        InvidyoStreamingServerApplication.hasFlash = hasFlash;
    }

    public static Boolean getHasFace() {
        return hasFace;
    }

    public static void setHasFace(Boolean hasFace) {
        InvidyoStreamingServerApplication.hasFace = hasFace;
    }

    public static void setDeviceId(String deviceId) {
        InvidyoStreamingServerApplication.deviceId = deviceId;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getSocialAccessToken() {
        return socialAccessToken;
    }

    public static void setSocialAccessToken(String socialAccessToken) {
        InvidyoStreamingServerApplication.socialAccessToken = socialAccessToken;
    }

    /**
     * Also tags Crashlytics and Appsee sessions with the id when those are enabled, so later
     * reports from either carry it.
     */
    public static void setUniqueIdentifier(String uniqueIdentifier) {
        InvidyoStreamingServerApplication.uniqueIdentifier = uniqueIdentifier;

        if (ServerConstants.crashlyticsEnabled) {
            com.crashlytics.android.Crashlytics.getInstance().core.setUserIdentifier(uniqueIdentifier);
        }

        if (ServerConstants.appseeEnabled) {
            Appsee.setUserId(uniqueIdentifier);
        }

        Logger.logInfo("Obbetec", "Setting user id to : " + uniqueIdentifier);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything below, since FontLoader, VideoTrackQuality and readDeviceId may
        // reach the static getAppContext.
        appContext = getApplicationContext();

        // Crashlytics is started through Fabric before the later steps, so Crashlytics calls made
        // from this class afterwards find it running.
        if (ServerConstants.crashlyticsEnabled) {
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        }

        FontLoader.setDefaultFont(this, "DEFAULT", "fonts/OpenSans-Light.ttf");
        FontLoader.setDefaultFont(this, "DEFAULT_BOLD", "fonts/OpenSans-Bold.ttf");

        VideoTrackQuality.initialize();
        readDeviceId();
    }

    /**
     * Below Android M, macId takes the telephony device id (IMEI); if that is null and Wi-Fi is
     * on, it takes the Wi-Fi MAC with colons removed and upper-cased, for example
     * aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF. If Wi-Fi is off, macId keeps its earlier value, and
     * on M and later it is not set here. deviceId is always the Android ID.
     */
    public void readDeviceId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (imei == null) {
                WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (manager.isWifiEnabled()) {
                    WifiInfo info = manager.getConnectionInfo();
                    setMacId(info.getMacAddress().replace(":", "").toUpperCase(Locale.US));
                }
            } else {
                setMacId(imei);
            }
        }
        setDeviceId(getAndroidId());
    }

    /**
     * Casting getAppContext to this class works because appContext comes from
     * getApplicationContext, which returns this Application.
     */
    public static void trackEvent(String category, String action, String label) {
        if (ServerConstants.analyticsEnabled) {
            Tracker tracker = ((InvidyoStreamingServerApplication) InvidyoStreamingServerApplication
                    .getAppContext()).getTracker(InvidyoStreamingServerApplication.TrackerId.APP_TRACKER);
            // The label is prefixed with the unique identifier, or with null: and the username
            // when it is unset; with no identifier, username user1 and label start, it becomes
            // null:user1: start.
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                    .setLabel(
                            (InvidyoStreamingServerApplication.getUniqueIdentifier() != null ? InvidyoStreamingServerApplication
                                    .getUniqueIdentifier()
                                    : "null:" + (InvidyoStreamingServerApplication.getUsername() != null ? InvidyoStreamingServerApplication
                                    .getUsername() : "null")) + ": "
                                    + label).build());

        }
        if (ServerConstants.crashlyticsEnabled) {
            // Login and Signup categories map to the matching Answers events, using action as the
            // method and success always true; any other category becomes a custom event named
            // after the category.
            if ("Login".equals(category)) {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new LoginEvent().putMethod(action).putSuccess(true).putCustomAttribute("Details", label));

            } else if ("Signup".equals(category)) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new SignUpEvent().putMethod(action).putSuccess(true).putCustomAttribute("Details", label));

            } else {
                com.crashlytics.android.answers.Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute("Action", action).putCustomAttribute("Details", label));

            }
        }
        if (ServerConstants.appseeEnabled) {
            Map<String, Object> defaultProperties = new HashMap<String, Object>(2);
            defaultProperties.put("Category", category);
            defaultProperties.put("Label", label);
            Appsee.addEvent(action, defaultProperties);
        }
    }

    /**
     * Always logs locally first, then reports as a non-fatal exception to each enabled service;
     * the Analytics description is the unique identifier (or null) followed by the parsed
     * exception and thread name.
     */
    public static void logException(Exception exception) {
        Logger.logException(exception);
        if (ServerConstants.analyticsEnabled) {
            Tracker tracker = ((InvidyoStreamingServerApplication) InvidyoStreamingServerApplication
                    .getAppContext()).getTracker(InvidyoStreamingServerApplication.TrackerId.APP_TRACKER);
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            (InvidyoStreamingServerApplication.getUniqueIdentifier() != null ? InvidyoStreamingServerApplication
                                    .getUniqueIdentifier() : "null")
                                    + ": "
                                    + new StandardExceptionParser(appContext, null).getDescription(Thread
                                    .currentThread().getName(), exception)).setFatal(false).build());
        }
        if (ServerConstants.crashlyticsEnabled) {
            com.crashlytics.android.Crashlytics.logException(exception);
        }
    }
}
