package com.calrifen.sslog.model.vpn

/**
 * Codes start at 1, so 0 matches no status. DISABLE means disconnected.
 */
enum class VpnConnectStatus(val code: Int) {

    // 连接成功
    SUC(1),

    // 连接失败
    FAIL(2),

    // 连接断开
    DISABLE(3);

}
