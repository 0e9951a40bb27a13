/*
 * TCP connect error codes as strings, including DNS and proxy failures met while connecting.
 */
package com.calrifen.sslog.model.ad

/** 主机 TCP 连接错误码枚举。 */
enum class AdHostTcpErrorCode(override val value: String) : AdLogEnumValue {
    TIMEOUT("timeout"),
    REFUSED("refused"),
    RESET("reset"),
    UNREACHABLE("unreachable"),
    DNS_FAILED("dns_failed"),
    PROXY_AUTH_FAILED("proxy_auth_failed"),
    PROXY_CONNECT_FAILED("proxy_connect_failed"),
    UNKNOWN("unknown")
}
