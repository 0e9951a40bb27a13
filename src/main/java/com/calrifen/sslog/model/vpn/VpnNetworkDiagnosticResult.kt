/*
 * Diagnostic outcomes, each exposing a lowercase string as VpnLogEnumValue.value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnNetworkDiagnosticResult(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    INCONCLUSIVE("inconclusive")
}
