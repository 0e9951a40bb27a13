/*
 * Host probe outcomes as strings; AdHostTlsResult uses the same five values.
 */
package com.calrifen.sslog.model.ad

/** 主机探测结果枚举。 */
enum class AdHostProbeResult(override val value: String) : AdLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    SKIPPED("skipped"),
    UNKNOWN("unknown")
}
