/*
 * Lists VPN transport kinds, each exposing a lowercase string through the overridden value
 * property.
 */
package com.calrifen.sslog.model.vpn

enum class VpnTransport(override val value: String) : VpnLogEnumValue {
    UDP("udp"),
    TCP("tcp"),
    QUIC("quic"),
    TLS("tls"),
    WEBSOCKET("websocket"),
    HTTP2("http2"),
    CUSTOM("custom"),
    UNKNOWN("unknown")
}
