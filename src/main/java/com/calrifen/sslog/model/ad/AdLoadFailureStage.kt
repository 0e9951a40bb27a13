/*
 * Ad load failure stages as strings; unlike AdHostFailureStage it has "no_fill" but no
 * "node_socket".
 */
package com.calrifen.sslog.model.ad

/** 广告加载失败阶段枚举。 */
enum class AdLoadFailureStage(override val value: String) : AdLogEnumValue {
    DNS("dns"),
    TCP("tcp"),
    TLS("tls"),
    HTTPS("https"),
    HTTP("http"),
    SDK("sdk"),
    WEBVIEW("webview"),
    NO_FILL("no_fill"),
    ROUTE_SWITCH("route_switch"),
    NETWORK("network"),
    UNKNOWN("unknown")
}
