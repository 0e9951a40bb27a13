/*
 * Six refill triggers, each exposed as a lowercase string through the overridden value.
 */
package com.calrifen.sslog.model.ad

enum class RefillReason(override val value: String) : AdLogEnumValue {
    STARTUP("startup"),
    FOREGROUND("foreground"),
    CONSUMED("consumed"),
    EXPIRED("expired"),
    INVALIDATED("invalidated"),
    UNKNOWN("unknown"),
}
