/*
 * Score buckets from EXCELLENT down to POOR, plus UNKNOWN, each with a string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnSelectionScoreBucket(override val value: String) : VpnLogEnumValue {
    EXCELLENT("excellent"),
    GOOD("good"),
    FAIR("fair"),
    POOR("poor"),
    UNKNOWN("unknown")
}
