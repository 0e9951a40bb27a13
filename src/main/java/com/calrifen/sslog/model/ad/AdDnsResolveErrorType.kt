/*
 * DNS lookup error kinds, each logged as its lowercase string through AdLogEnumValue.value.
 */
package com.calrifen.sslog.model.ad

/** DNS 解析错误类别。 */
enum class AdDnsResolveErrorType(override val value: String) : AdLogEnumValue {
    TIMEOUT("timeout"),
    NXDOMAIN("nxdomain"),
    SERVFAIL("servfail"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    PERMISSION_DENIED("permission_denied"),
    UNKNOWN("unknown")
}
