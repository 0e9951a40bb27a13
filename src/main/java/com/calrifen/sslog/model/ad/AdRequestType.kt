/*
 * Three ad request kinds logged as strings; there is no UNKNOWN constant.
 */
package com.calrifen.sslog.model.ad

/** 广告请求类型枚举。 */
enum class AdRequestType(override val value: String) : AdLogEnumValue {
    SPLASH_PRELOAD("splash_preload"),
    CACHE_REFILL("cache_refill"),
    ON_DEMAND("on_demand")
}
