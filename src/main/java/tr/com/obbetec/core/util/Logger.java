/*
 * Thin wrappers over the Android Log levels, using category as the tag; String.valueOf turns a
 * null message into "null". logException uses the fixed tag "Exception" and passes the throwable
 * along so its stack trace is logged.
 */
package tr.com.obbetec.core.util;

import android.util.Log;

public final class Logger
{
    public static void logException(Throwable ex)
    {
        Log.e("Exception", String.valueOf(ex.getMessage()), ex);
    }

    public static void logInfo(String category, String message)
    {
        Log.i(category, String.valueOf(message));
    }

    public static void logDebug(String category, String message)
    {
        Log.d(category, String.valueOf(message));
    }

    public static void logError(String category, String message)
    {
        Log.e(category, String.valueOf(message));
    }

    public static void logVerbose(String category, String message)
    {
        Log.v(category, String.valueOf(message));
    }

    public static void logWarn(String category, String message)
    {
        Log.w(category, String.valueOf(message));
    }

}
