package com.calrifen.sslog

/**
 * Field names follow the ipinfo.io JSON, so Gson reads that response directly.
 */
data class SSLogIpInfo(
    val ip: String? = null,
    val city: String? = null,
    val region: String? = null,
    val country: String? = null,
    val loc: String? = null,
    val org: String? = null,
    val timezone: String? = null,
)
