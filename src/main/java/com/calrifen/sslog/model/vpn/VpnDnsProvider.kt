/*
 * DNS providers, each mapped to a lowercase value string; beside the named services, SYSTEM, ISP,
 * OTHER and UNKNOWN each have their own value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnDnsProvider(override val value: String) : VpnLogEnumValue {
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
    UNKNOWN("unknown"),
}
