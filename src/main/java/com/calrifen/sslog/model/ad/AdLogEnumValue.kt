/*
 * Lets ad enums expose their logged text, so renaming a constant leaves its string unchanged.
 */
package com.calrifen.sslog.model.ad

/** 广告日志中以字符串上报的枚举值接口。 */
interface AdLogEnumValue {
    val value: String
}
