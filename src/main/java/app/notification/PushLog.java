/*
 * Static wrappers over android.util.Log, one per level, with each caller passing its own tag.
 * String.valueOf turns a null message into the text "null" instead of handing null to Log.
 */
package app.notification;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class PushLog {

    /**
     * log and info both write at info level.
     */
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /**
     * exception writes at error level with the fixed text "Exception".
     */
    public static void exception(String tag, Throwable throwable) {
        Log.e(tag, "Exception", throwable);
    }

    /**
     * logException writes at warn level, unlike exception, which writes at error level.
     */
    public static void logException(String tag, Throwable throwable) {
        Log.w(tag, "Exception", throwable);
    }
}
