/*
 * Host error stages as strings; AdHostFailureStage repeats these and adds three more.
 */
package com.calrifen.sslog.model.ad

/** 主机探测失败阶段枚举。 */
enum class AdHostErrorStage(override val value: String) : AdLogEnumValue {
    DNS("dns"),
    TCP("tcp"),
    TLS("tls"),
    HTTP("http"),
    SDK("sdk"),
    WEBVIEW("webview"),
    NETWORK("network"),
    UNKNOWN("unknown")
}
