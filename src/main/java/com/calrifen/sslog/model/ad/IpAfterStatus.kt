/*
 * Five status codes whose strings match IpBeforeStatus exactly, though the two types differ.
 */
package com.calrifen.sslog.model.ad

enum class IpAfterStatus(override val value: String) : AdLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    NOT_STARTED("not_started"),
    UNKNOWN("unknown"),
}
