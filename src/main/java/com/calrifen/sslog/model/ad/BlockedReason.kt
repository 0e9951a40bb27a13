/*
 * Lists the reasons an ad can be blocked. Each constant holds a lowercase snake_case string in
 * value, which meets the AdLogEnumValue contract. The strings are passed explicitly to the
 * constructor, so renaming a constant leaves its string unchanged unless that string is edited
 * too.
 */
package com.calrifen.sslog.model.ad

enum class BlockedReason(override val value: String) : AdLogEnumValue {
    USER_LEFT_PAGE("user_left_page"),
    APP_BACKGROUND("app_background"),
    AD_EXPIRED("ad_expired"),
    REQUEST_OVERWRITTEN("request_overwritten"),
    ANOTHER_AD_SHOWING("another_ad_showing"),
    FREQUENCY_CAP("frequency_cap"),
    AD_NOT_READY("ad_not_ready"),
    NO_PRESENTER("no_presenter"),
    PRESENTATION_CONTEXT_INACTIVE("presentation_context_inactive"),
    CONSENT_NOT_READY("consent_not_ready"),
    SUBSCRIPTION_USER("subscription_user"),
    PAID_NO_ADS("paid_no_ads"),
    NEW_USER_PROTECTION("new_user_protection"),
    COUNTRY_DISABLED("country_disabled"),
    VERSION_DISABLED("version_disabled"),
    REMOTE_CONFIG_DISABLED("remote_config_disabled"),
    VPN_CONNECT_NOT_CLICKED("vpn_connect_not_clicked"),
    VPN_PERMISSION_NOT_GRANTED("vpn_permission_not_granted"),
    VPN_NOT_CONNECTED("vpn_not_connected"),
    DAILY_CAP("daily_cap"),
    SESSION_CAP("session_cap"),
    NO_NETWORK("no_network"),
    SDK_NOT_INITIALIZED("sdk_not_initialized"),
    RISK_USER("risk_user"),
    PLACEMENT_CANCELLED("placement_cancelled"),
    DUPLICATE_SHOW("duplicate_show"),
    REMOTE_CONFIG_CHANGED("remote_config_changed"),
    USER_CANCELLED("user_cancelled"),
    /**
     * UNKNOWN is the only catch-all constant here, and its string "unknown" also appears in
     * several other enums, so the string alone does not identify which enum it came from.
     */
    UNKNOWN("unknown"),
}
