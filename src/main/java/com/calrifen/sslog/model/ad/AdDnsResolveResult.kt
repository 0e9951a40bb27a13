/*
 * DNS lookup outcomes as logged strings; "timeout" and "unknown" also appear in
 * AdDnsResolveErrorType.
 */
package com.calrifen.sslog.model.ad

/** DNS 解析结果枚举。 */
enum class AdDnsResolveResult(override val value: String) : AdLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    EMPTY("empty"),
    BLOCKED("blocked"),
    SKIPPED("skipped"),
    UNKNOWN("unknown")
}
