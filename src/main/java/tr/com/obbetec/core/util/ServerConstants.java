package tr.com.obbetec.core.util;

/**
 * Static settings read across the app. Switches: crashlyticsEnabled = Crashlytics/Answers,
 * appseeEnabled = Appsee, analyticsEnabled = Google Analytics, pushEnabled = push
 * registration, alwaysSkipIntro = always skip the intro, enableFlash = faces and buy menu,
 * eventSeekBarEnabled = event seek bar, framesAsJpeg/convertViaYuvImage = how preview frames are
 * kept for clips (JPEGs, whose decoded ARGB bitmaps the clip recorder reads; with both off it gets
 * RGB_565 bitmaps, two channels that it takes for NV21), localFaceUpload = face upload to a LAN
 * test server.
 */
public final class ServerConstants
{
	/**
	 * These timeouts are in milliseconds, 30 s each.
	 */
	public static int connectTimeoutMs = 30000;
	public static int readTimeoutMs = 30000;
	public static int writeTimeoutMs = 30000;

	/**
	 * 100 ms between polls.
	 */
	public static long pollIntervalMs = 100L;
	public static long serverStartTimeoutMs = 30000L;
	/**
	 * 14 × 60 × 1000 = 840,000 ms, which is 14 minutes. The 1000L makes the product a long.
	 */
	public static long sessionTimeoutMs = 14 * 60 * 1000L;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static long licenseCacheMs = 24 * 60 * 60 * 1000L;

	/**
	 * JPEG quality on the 0–100 scale.
	 */
	public static int jpegQuality = 80;
	public static String streamScheme = "rtsp";
	public static String serverHost = "www.vms-host.example";

	public static boolean crashlyticsEnabled = false;
	public static boolean appseeEnabled = false;
	public static boolean analyticsEnabled = false;
	public static boolean pushEnabled = true;
	public static boolean alwaysSkipIntro = false;
	public static boolean enableFlash = true;
	public static boolean eventSeekBarEnabled = true;
	public static boolean framesAsJpeg = true;
	/**
	 * This setting is read together with framesAsJpeg, as described above.
	 */
	public static boolean convertViaYuvImage = false;
	public static boolean localFaceUpload = false;
}
