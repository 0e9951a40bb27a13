/*
 * Host connection outcomes as strings; unlike AdHostProbeResult and AdHostTlsResult it also has
 * "blocked".
 */
package com.calrifen.sslog.model.ad

/** 主机连接探测结果枚举。 */
enum class AdHostConnectResult(override val value: String) : AdLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    BLOCKED("blocked"),
    SKIPPED("skipped"),
    UNKNOWN("unknown")
}
