/*
 * Ad formats as logged strings; AdLogType keeps separate Int codes for a smaller set.
 */
package com.calrifen.sslog.model.ad

/** 广告格式枚举。 */
enum class AdFormat(override val value: String) : AdLogEnumValue {
    APP_OPEN("app_open"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    BANNER("banner"),
    NATIVE("native"),
    UNKNOWN("unknown")
}
