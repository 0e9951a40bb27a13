/*
 * Host failure stages as strings; compared with AdHostErrorStage it adds "https", "route_switch"
 * and "node_socket".
 */
package com.calrifen.sslog.model.ad

/** 主机失败阶段枚举。 */
enum class AdHostFailureStage(override val value: String) : AdLogEnumValue {
    DNS("dns"),
    TCP("tcp"),
    TLS("tls"),
    HTTPS("https"),
    HTTP("http"),
    SDK("sdk"),
    WEBVIEW("webview"),
    ROUTE_SWITCH("route_switch"),
    NODE_SOCKET("node_socket"),
    NETWORK("network"),
    UNKNOWN("unknown")
}
