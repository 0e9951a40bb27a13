/*
 * Two routing modes, full or split tunnel, each with its string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnRouteMode(override val value: String) : VpnLogEnumValue {
    FULL_TUNNEL("full_tunnel"),
    SPLIT_TUNNEL("split_tunnel")
}
