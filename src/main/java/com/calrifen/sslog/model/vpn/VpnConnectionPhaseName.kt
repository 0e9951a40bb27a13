/*
 * Names the connection-setup phases a phase event can report, declared from config_fetch through
 * ready, and each constant's value holds its snake_case log string.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConnectionPhaseName(
    override val value: String
) : VpnLogEnumValue {
    CONFIG_FETCH("config_fetch"),
    DNS_RESOLVE("dns_resolve"),
    SOCKET_CONNECT("socket_connect"),
    TLS_HANDSHAKE("tls_handshake"),
    PROTOCOL_HANDSHAKE("protocol_handshake"),
    TUNNEL_CREATE("tunnel_create"),
    ROUTE_APPLY("route_apply"),
    DNS_APPLY("dns_apply"),
    CONNECTIVITY_CHECK("connectivity_check"),
    READY("ready")
}
