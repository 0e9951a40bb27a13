package com.elrinix.linkapi.api.analytics

/**
 * vpn连接类型 1-连接VPN 2-用户主动断开VPN 3-切换VPN 4-连接超时主动断开 5-流量耗尽主动断开
 */
enum class VpnType(val code: Int) {
    /**
     * The codes match the vpnType 1–5 mapping in VpnLogData, so keep them aligned.
     */
    CONNECT(1),
    USER_DISCONNECT(2),
    RECONNECT(3),
    TIMEOUT_DISCONNECT(4),
    TRAFFIC_DISCONNECT(5)
}
