/*
 * Maps each VPN event kind to a fixed integer code, 1 through 5.
 */
package com.calrifen.sslog.model.vpn

enum class VpnType(val code: Int) {
    CONNECT(1),
    USER_DISCONNECT(2),
    RECONNECT(3),
    TIMEOUT_DISCONNECT(4),
    TRAFFIC_DISCONNECT(5)
}
