package com.elrinix.linkbox.core

/**
 * Root of a generated engine config; Gson writes the keys in this field order.
 */
data class SingBoxConfig(
    val dns: DnsConfig,
    val inbounds: List<Inbound>,
    val outbounds: List<Map<String, Any>>,
    val route: RouteConfig
)
