/*
 * Exposes saved values as typed properties, each delegated to GoxApiLocalStore.PrefDelegate with
 * its own key and default, so every read or assignment goes through that delegate. Strings default
 * to empty, the two first-time flags to true, counts and the tab index to 0, and remaining time to
 * -1.
 */
package com.elrinix.linkapi.api.utils

import com.elrinix.linkapi.common.utils.GoxApiLocalStore

/**
 * Private, so the only instance comes from getInstance.
 */
class GoxApiPrefs private constructor() {
    // 静态单例实例，延迟初始化
    companion object {
        /**
         * SYNCHRONIZED makes threads that race on first access share one instance.
         */
        private val sharedInstance: GoxApiPrefs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxApiPrefs()
        }
        /**
         * Lets Java call GoxApiPrefs.getInstance() without going through Companion.
         */
        @JvmStatic
        fun getInstance(): GoxApiPrefs {
            return sharedInstance
        }
    }
    // 节点信息
    var prefNode: String by GoxApiLocalStore.PrefDelegate("mechanodeinfo", "")
    // 服务器的配置
    var pfSourceConfig: String by GoxApiLocalStore.PrefDelegate("mechasourceconfig", "")
    // 节点配置
    var pfSSNodeConfig: String by GoxApiLocalStore.PrefDelegate("mechanodeconfig", "")
    // 用户信息
    var pfUserInfo: String by GoxApiLocalStore.PrefDelegate("mechaUserinfo", "")
    // 是否第一次连接
    var pfFirstConnect: Boolean by GoxApiLocalStore.PrefDelegate("mechafirstconnet", true)
    // 是否第一次启动app
    var pfFirstLaunch: Boolean by GoxApiLocalStore.PrefDelegate("mechasfirstLaunch", true)
    // 本地ip地址
    var pfLocalIp: String by GoxApiLocalStore.PrefDelegate("mecha_local_ip", "")
    // 服务器ip地址
    var pfServerIp: String by GoxApiLocalStore.PrefDelegate("mecha_server_ip", "")
    // 未连接状态下的点击次数
    var pfNonConnectClickCount: Int by GoxApiLocalStore.PrefDelegate("mecha_non_connect_click_count", 0)
    // 节点点击次数
    var pfNodeClickCount: Int by GoxApiLocalStore.PrefDelegate("mecha_node_click_count", 0)
    // tab的选择下标
    var pfLocationTab: Int by GoxApiLocalStore.PrefDelegate("mecha_location_tab", 0)
    // 剩余的毫秒时长
    var pfRemainTimeMs: Long by GoxApiLocalStore.PrefDelegate("mecha_remain_time_ms", -1L)
}
