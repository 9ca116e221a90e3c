package tr.com.obbetec.core.util;

public final class Logger
{
    public static void logException(Throwable ex)
    {
    }

    public static void logInfo(String category, String message)
    {
    }

    public static void logDebug(String category, String message)
    {
    }

    public static void logError(String category, String message)
    {
    }

    public static void logVerbose(String category, String message)
    {
    }

    public static void logWarn(String category, String message)
    {
    }

}
