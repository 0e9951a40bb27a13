/*
 * IP address families, each with a lowercase value; DUAL stands for IPv4 and IPv6 together.
 */
package com.calrifen.sslog.model.vpn

enum class VpnIpFamily(override val value: String) : VpnLogEnumValue {
    IPV4("ipv4"),
    IPV6("ipv6"),
    DUAL("dual"),
    UNKNOWN("unknown"),
}
