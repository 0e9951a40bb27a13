/*
 * Phase outcomes; each constant overrides VpnLogEnumValue.value with its lowercase name.
 */
package com.calrifen.sslog.model.vpn

enum class VpnPhaseResult(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled"),
    SKIPPED("skipped")
}
