/*
 * Network diagnostic test kinds, each exposing its lowercase protocol name as value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnNetworkDiagnosticTestType(override val value: String) : VpnLogEnumValue {
    DNS("dns"),
    TCP("tcp"),
    TLS("tls"),
    UDP("udp"),
    QUIC("quic"),
    HTTP("http"),
    MTU("mtu")
}
