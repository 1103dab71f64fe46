/*
 * Logs each message at one Android priority under the single tag. Every level method first passes
 * its text through format. The short and extra names (v, d, log, trace, i, e) only forward to the
 * full-name method of their level, so log and trace write at debug level.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag. A message with arguments is formatted with
 * String.format; one without is logged as it is.
 */
public class Logger {
    private static final String TAG = "m4399SDK";

    private static String format(String msg, Object... args) {
        // Skipping String.format when there are no arguments means a '%' in a plain message is
        // logged literally instead of making format throw. A null args array, as from passing
        // (Object[]) null, is treated the same as no arguments.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static void verbose(String msg, Object... args) {
        Log.v(TAG, format(msg, args));
    }

    public static void v(String msg, Object... args) {
        verbose(msg, args);
    }

    public static void debug(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        debug(msg, args);
    }

    public static void log(String msg, Object... args) {
        debug(msg, args);
    }

    public static void trace(String msg, Object... args) {
        debug(msg, args);
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void i(String msg, Object... args) {
        info(msg, args);
    }

    public static void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        error(msg, args);
    }
}
