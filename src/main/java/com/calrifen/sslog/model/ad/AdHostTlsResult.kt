/*
 * TLS probe outcomes as strings, matching the five values of AdHostProbeResult.
 */
package com.calrifen.sslog.model.ad

/** 主机 TLS 探测结果枚举。 */
enum class AdHostTlsResult(override val value: String) : AdLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    SKIPPED("skipped"),
    UNKNOWN("unknown")
}
