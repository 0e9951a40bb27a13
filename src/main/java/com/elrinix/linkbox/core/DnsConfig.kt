/*
 * DNS settings for JSON mapping with Gson: server and rule lists, a strategy defaulting to
 * ipv4_only, an optional final tag, fake-IP settings and independent_cache, true by default.
 */
package com.elrinix.linkbox.core

import com.google.gson.annotations.SerializedName

data class DnsConfig(
    val servers: List<DnsServer> = emptyList(),
    val strategy: String? = "ipv4_only",
    val rules: List<DnsRule> = emptyList(),
    val `final`: String? = null,
    val fakeip: FakeIpConfig? = null,
    @SerializedName("independent_cache") val independentCache: Boolean = true
)
