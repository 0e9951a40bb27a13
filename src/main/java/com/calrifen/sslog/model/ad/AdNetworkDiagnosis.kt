/*
 * Conclusions drawn for an ad network problem, covering DNS, connection, TLS, SDK, fill, WebView,
 * availability and VPN cases, each logged as its lowercase string.
 */
package com.calrifen.sslog.model.ad

/** 广告网络诊断结论枚举。 */
enum class AdNetworkDiagnosis(override val value: String) : AdLogEnumValue {
    /**
     * These are conclusions, apart from the stage enums, even where strings such as "no_fill"
     * match.
     */
    DNS_FAILED("dns_failed"),
    DNS_TIMEOUT("dns_timeout"),
    CONNECT_FAILED("connect_failed"),
    CONNECT_TIMEOUT("connect_timeout"),
    TLS_FAILED("tls_failed"),
    GOOGLE_HOST_UNREACHABLE("google_host_unreachable"),
    SDK_INTERNAL_ERROR("sdk_internal_error"),
    NO_FILL("no_fill"),
    WEBVIEW_ERROR("webview_error"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    VPN_SWITCHING("vpn_switching"),
    UNKNOWN("unknown")
}
