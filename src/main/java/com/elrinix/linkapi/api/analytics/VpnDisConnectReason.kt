/*
 * Gives each business reason for a disconnect its logged integer code.
 */
package com.elrinix.linkapi.api.analytics

/**
 * vpn断开连接业务原因 1-流量耗尽，2-账号耗尽，3-其它原因
 */
enum class VpnDisConnectReason(val code: Int) {
    LIMIT_TRAFFIC(1),
    LIMIT_ACCOUNT(2),
    LIMIT_OTHER(3)
}
