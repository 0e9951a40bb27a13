/*
 * Enumerates the stages at which an IP probe runs, each mapping to its logged string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnIpProbeStage(override val value: String) : VpnLogEnumValue {
    BEFORE_CONNECT("before_connect"),
    AFTER_CONNECT("after_connect"),
    RECHECK("recheck"),
}
