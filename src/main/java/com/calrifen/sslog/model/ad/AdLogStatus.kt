/*
 * Ad event status codes 1 to 4, logged as Int, not AdLogEnumValue.
 */
package com.calrifen.sslog.model.ad

/** 广告实时埋点状态码。 */
enum class AdLogStatus(val code: Int) {
    SUC(1),
    FAIL(2),
    NO_CANCEL(3),
    READY(4)
}
