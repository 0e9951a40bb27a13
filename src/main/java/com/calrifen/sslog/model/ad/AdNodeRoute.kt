/*
 * Node routing phases for an ad request, from initial node through main-switch phases and fallback
 * to a final retry node.
 */
package com.calrifen.sslog.model.ad

/** 广告节点路由阶段枚举。 */
enum class AdNodeRoute(override val value: String) : AdLogEnumValue {
    AD_NODE_INITIAL("ad_node_initial"),
    AD_NODE_DURING_MAIN_SWITCH("ad_node_during_main_switch"),
    AD_NODE_AFTER_MAIN_READY("ad_node_after_main_ready"),
    AD_MAIN_FALLBACK("ad_main_fallback"),
    AD_FINAL_RETRY_NODE("ad_final_retry_node"),
    UNKNOWN("unknown")
}
