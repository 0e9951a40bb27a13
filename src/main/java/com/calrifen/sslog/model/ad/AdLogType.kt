package com.calrifen.sslog.model.ad

/**
 * 广告实时埋点广告类型：
 * 1: INTERS,
 * 2: NATIVE,
 * 3: OPEN,
 */
enum class AdLogType(val code: Int) {
    /**
     * Codes start at 1 and match the class comment's numbering.
     */
    INTERS(1),
    NATIVE(2),
    OPEN(3)
}
