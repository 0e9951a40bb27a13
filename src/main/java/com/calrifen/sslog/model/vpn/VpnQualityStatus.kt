/*
 * Quality ratings from GOOD down to UNUSABLE, plus UNKNOWN, each with a string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnQualityStatus(override val value: String) : VpnLogEnumValue {
    GOOD("good"),
    FAIR("fair"),
    POOR("poor"),
    UNUSABLE("unusable"),
    UNKNOWN("unknown")
}
