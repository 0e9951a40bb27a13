/*
 * Describes a tun inbound in which every field has a default, so Inbound() alone yields a complete
 * entry.
 */
package com.elrinix.linkbox.core

/**
 * The properties are named in snake_case, so a serializer that uses field names writes these exact
 * keys.
 */
data class Inbound(
    val type: String = "tun",
    val tag: String = "tun-in",
    val auto_route: Boolean = true,
    val strict_route: Boolean = true,
    val inet4_address: String = "172.19.0.1/30",
    val sniff: Boolean = true,
    val stack: String = "gvisor",
    val sniff_override_destination: Boolean = true,
    val domain_strategy: String = "ipv4_only"
)
