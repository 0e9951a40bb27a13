/*
 * Describes one route rule whose fields are all nullable and default to null.
 */
package com.elrinix.linkbox.core

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves out null fields by default, so only the conditions that are set get written.
 */
data class RouteRule(
    val protocol: String? = null,
    val port: List<Int>? = null,
    @SerializedName("ip_is_private") val ipIsPrivate: Boolean? = null,
    val domain: List<String>? = null,
    @SerializedName("domain_suffix") val domainSuffix: List<String>? = null,
    val outbound: String? = null,
    val action: String? = null
)
