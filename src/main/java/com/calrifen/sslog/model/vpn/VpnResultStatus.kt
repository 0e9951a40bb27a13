/*
 * Three result statuses, each carrying the string exposed through VpnLogEnumValue.value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnResultStatus(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout")
}
