/*
 * Permission request origins, each exposing a fixed lowercase string as VpnLogEnumValue.value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnPermissionSource(override val value: String) : VpnLogEnumValue {
    MANUAL_CONNECT("manual_connect"),
    AUTO_CONNECT("auto_connect"),
    SETTINGS("settings"),
    RETRY("retry")
}
