/*
 * Kinds of connectivity check, each exposing its lowercase string as value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConnectivityCheckType(override val value: String) : VpnLogEnumValue {
    DNS("dns"),
    HTTPS("https"),
    IP_ECHO("ip_echo"),
    ROUTE("route"),
}
