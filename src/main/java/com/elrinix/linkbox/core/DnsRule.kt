/*
 * One DNS rule matching exact domains, domain suffixes or inbound tags and naming a server or
 * outbound; every field may be null.
 */
package com.elrinix.linkbox.core

import com.google.gson.annotations.SerializedName

data class DnsRule(
    val outbound: String? = null,
    val server: String? = null,
    val domain: List<String>? = null,
    @SerializedName("domain_suffix") val domainSuffix: List<String>? = null,
    val inbound: List<String>? = null
)
