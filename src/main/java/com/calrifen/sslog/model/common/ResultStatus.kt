/*
 * Four result statuses, including SKIPPED, each carrying a lowercase string in value.
 */
package com.calrifen.sslog.model.common

enum class ResultStatus(override val value: String) : BasicLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    SKIPPED("skipped"),
}
