/*
 * Five discard reasons, each mapped to the snake_case string held in value.
 */
package com.calrifen.sslog.model.ad

enum class DiscardReason(override val value: String) : AdLogEnumValue {
    EXPIRED("expired"),
    REPLACED("replaced"),
    APP_DESTROYED("app_destroyed"),
    STRATEGY_CHANGED("strategy_changed"),
    SHOW_FAILED("show_failed"),
}
