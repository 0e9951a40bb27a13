package com.elrinix.linkbox.common.event.data

/**
 * VPN 断开的原因
 */
enum class GoxBoxVpnDisconnectReason {
    // 超过允许连接时间
    TIME_LIMIT_REACHED,

    // 达到流量上限
    TRAFFIC_LIMIT_REACHED,

    // 用户主动断开
    USER_REQUESTED,

    // 未知原因
    UNKNOWN
}
