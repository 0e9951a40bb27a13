/*
 * Region codes keep uppercase strings, except OTHER and UNKNOWN, which are lowercase.
 */
package com.calrifen.sslog.model.ad

enum class PrivacyRegion(override val value: String) : AdLogEnumValue {
    EEA("EEA"),
    UK("UK"),
    CH("CH"),
    US("US"),
    OTHER("other"),
    UNKNOWN("unknown"),
}
