/*
 * Permission outcomes, each mapped to a snake_case string through value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnPermissionStatus(override val value: String) : VpnLogEnumValue {
    GRANTED("granted"),
    DENIED("denied"),
    NOT_REQUIRED("not_required"),
    ERROR("error")
}
