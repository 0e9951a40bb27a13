/*
 * Four action outcomes, implementing BasicLogEnumValue by storing each string in value.
 */
package com.calrifen.sslog.model.common

enum class ActionResult(override val value: String) : BasicLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    BLOCKED("blocked"),
}
