/*
 * Host connection error kinds as logged strings; note "network_unreachable" here versus
 * "unreachable" in AdHostTcpErrorCode.
 */
package com.calrifen.sslog.model.ad

/** 主机连接错误分类。 */
enum class AdHostConnectErrorType(override val value: String) : AdLogEnumValue {
    TIMEOUT("timeout"),
    REFUSED("refused"),
    RESET("reset"),
    NETWORK_UNREACHABLE("network_unreachable"),
    TLS_FAILED("tls_failed"),
    HTTP_ERROR("http_error"),
    UNKNOWN("unknown")
}
