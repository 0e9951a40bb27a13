package com.calrifen.sslog.model.vpn

/**
 * Each value string is separate from the constant name. For example, VPN_NODE_SELECT maps to
 * node_select.
 */
enum class VPNCoreAction(val value:String){
    // VPN页面进入
    VPN_HOME("vpn_home"),

    // VPN 链接
    VPN_CONNECT("vpn_connect"),

    // VPN 断开
    VPN_DISCONNECT("vpn_disconnect"),

    // VPN 节点选择
    VPN_NODE_SELECT("node_select"),

    // VPN 加时
    VPN_ADD_TIME("add_time");
}
