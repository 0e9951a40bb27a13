/*
 * Gives each connect outcome the integer code it is logged with.
 */
package com.elrinix.linkapi.api.analytics

/**
 * vpn连接状态 1-成功，2-失败，3-其它
 */
enum class VpnConnectStatus(val code: Int) {
    SUC(1),
    FAIL(2),
    DISABLE(3)
}
