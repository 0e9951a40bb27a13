/*
 * Four consent states, each exposing its lowercase snake_case string through value.
 */
package com.calrifen.sslog.model.ad

enum class ConsentStatus(override val value: String) : AdLogEnumValue {
    OBTAINED("obtained"),
    REQUIRED("required"),
    NOT_REQUIRED("not_required"),
    UNKNOWN("unknown"),
}
