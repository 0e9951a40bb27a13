/*
 * Reasons for a fallback, each mapped to a snake_case value string through VpnLogEnumValue, with
 * UNKNOWN for a cause outside the listed ones.
 */
package com.calrifen.sslog.model.vpn

enum class VpnFallbackReason(override val value: String) : VpnLogEnumValue {
    DNS_FAILURE("dns_failure"),
    UDP_BLOCKED("udp_blocked"),
    TLS_FAILURE("tls_failure"),
    TIMEOUT("timeout"),
    SERVER_UNREACHABLE("server_unreachable"),
    NETWORK_CHANGED("network_changed"),
    POLICY("policy"),
    UNKNOWN("unknown"),
}
