/*
 * DNS resolver providers for ad logs; each constant exposes its lowercase snake_case text through
 * AdLogEnumValue.value.
 */
package com.calrifen.sslog.model.ad

/** DNS resolver 提供方枚举。 */
enum class AdDnsProvider(override val value: String) : AdLogEnumValue {
    CLOUDFLARE("cloudflare"),
    GOOGLE("google"),
    ALIDNS("alidns"),
    QUAD9("quad9"),
    OPENDNS("opendns"),
    YANDEX("yandex"),
    DNSPOD("dnspod"),
    SYSTEM("system"),
    ISP("isp"),
    OTHER("other"),
    UNKNOWN("unknown")
}
