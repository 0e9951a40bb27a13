/*
 * Disconnect reasons keyed by an integer code, not a string; it does not implement
 * VpnLogEnumValue.
 */
package com.calrifen.sslog.model.vpn

enum class VpnDisConnectReason(val code: Int) {
    LIMIT_TRAFFIC(1),
    LIMIT_ACCOUNT(2),
    LIMIT_OTHER(3),
}
