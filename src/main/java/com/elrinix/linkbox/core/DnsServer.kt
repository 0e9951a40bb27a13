/*
 * A DNS server entry where tag and address are required and detour is optional.
 */
package com.elrinix.linkbox.core

data class DnsServer(
    val tag: String,
    val address: String,
    val detour: String? = null
)
