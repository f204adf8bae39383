/*
 * Writes debug log lines and stack traces while the public, mutable LOG_ENABLE flag is true.
 */
package cn.talritec.platform.util;

import android.util.Log;

public class LogUtil {
    public final static String TAG = "Log";

    public static boolean LOG_ENABLE = true;

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (LOG_ENABLE) {
            Log.d(tag, message);
        }
    }

    public static void log(String tag, String format, Object... param) {
        if (LOG_ENABLE) {
            // Formatting happens only when logging is enabled, so disabled calls skip its cost.
            String message = String.format(format, param);
            Log.d(tag, message);
        }
    }

    public static void log(Throwable tr) {
        if (LOG_ENABLE)
            tr.printStackTrace();
    }

}
