/*
 * Holds one string identifier per app screen, including the connect-success gate, for use as page
 * names in logs.
 */
package com.elrinix.linkapi.api.analytics

/**
 * 页面级日志 pageName 常量
 */
object GoxApiPageLog {
    const val START = "start_page"
    const val HOME = "home_page"
    const val IP = "ip_check_page"
    const val NODE = "node_page"
    const val VIDEO = "video_node_page"
    const val SET = "settings_page"
    const val ABOUT = "about_page"
    const val POLICY = "policy_page"
    const val CONNECT_SUCCESS = "connect_success_gate_page"
}
