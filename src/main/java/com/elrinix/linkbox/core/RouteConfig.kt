/*
 * Holds routing settings for Gson, which uses the @SerializedName keys for the camelCase
 * properties.
 */
package com.elrinix.linkbox.core

import com.google.gson.annotations.SerializedName

/**
 * By default there are no rules and final is "proxy".
 */
data class RouteConfig(
    @SerializedName("auto_detect_interface") val autoDetectInterface: Boolean = true,
    val rules: List<RouteRule> = emptyList(),
    val final: String = "proxy",
    @SerializedName("default_domain_resolver") val defaultDomainResolver: String? = null
)
