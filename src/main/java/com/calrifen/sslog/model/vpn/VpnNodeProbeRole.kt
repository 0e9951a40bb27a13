/*
 * Enumerates probe roles, each carrying the string written to logs through VpnLogEnumValue.
 */
package com.calrifen.sslog.model.vpn

enum class VpnNodeProbeRole(override val value: String) : VpnLogEnumValue {
    MAIN("main"),
    AD("ad_node"),
    /**
     * Logged as "internal_candidate", not under its constant name.
     */
    MAIN_SWITCH_CANDIDATE("internal_candidate"),
    FALLBACK("fallback"),
    FINAL_RETRY("final_retry"),
}
