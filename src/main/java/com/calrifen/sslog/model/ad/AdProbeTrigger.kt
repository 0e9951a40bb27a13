/*
 * Moments that start a probe, from app start and ad requests to network or VPN changes, remote
 * sampling and manual debugging.
 */
package com.calrifen.sslog.model.ad

/** 探测触发时机枚举。 */
enum class AdProbeTrigger(override val value: String) : AdLogEnumValue {
    APP_START("app_start"),
    AD_REQUEST("ad_request"),
    AD_LOAD_FAILED("ad_load_failed"),
    NETWORK_CHANGED("network_changed"),
    VPN_CHANGED("vpn_changed"),
    REMOTE_SAMPLE("remote_sample"),
    MANUAL_DEBUG("manual_debug"),
    UNKNOWN("unknown")
}
