/*
 * Tunnel protocol kinds, each constant overriding VpnLogEnumValue.value with a lowercase,
 * underscore-separated string.
 */
package com.calrifen.sslog.model.vpn

enum class VpnProtocol(override val value: String) : VpnLogEnumValue {
    SS("ss"),
    SOCKS("socks"),
    VLESS("vless"),
    VMESS("vmess"),
    TROJAN("trojan"),
    HYSTERIA2("hysteria2"),
    WIREGUARD("wireguard"),
    /**
     * OpenVPN gets one constant per transport, so UDP and TCP log as different values.
     */
    OPENVPN_UDP("openvpn_udp"),
    OPENVPN_TCP("openvpn_tcp"),
    IKEV2("ikev2"),
    CUSTOM("custom"),
    UNKNOWN("unknown")
}
