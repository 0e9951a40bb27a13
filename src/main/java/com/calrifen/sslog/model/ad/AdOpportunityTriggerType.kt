/*
 * Scenes that trigger an ad opportunity, logged as strings; it offers OTHER but, unlike most ad
 * enums, no UNKNOWN.
 */
package com.calrifen.sslog.model.ad

/** 广告触发场景枚举。 */
enum class AdOpportunityTriggerType(override val value: String) : AdLogEnumValue {
    APP_FOREGROUND("app_foreground"),
    VPN_CONNECTED("vpn_connected"),
    PAGE_TRANSITION("page_transition"),
    REWARD_CLICK("reward_click"),
    TIMER("timer"),
    OTHER("other")
}
