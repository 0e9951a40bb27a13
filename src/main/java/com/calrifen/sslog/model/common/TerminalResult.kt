/*
 * Three terminal outcomes, each storing its lowercase string in the value property.
 */
package com.calrifen.sslog.model.common

enum class TerminalResult(override val value: String) : BasicLogEnumValue {
    COMPLETED("completed"),
    FAILED("failed"),
    CANCELLED("cancelled"),
}
