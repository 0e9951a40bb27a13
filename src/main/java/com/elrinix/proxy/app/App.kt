/*
 * Defines the application class, which adds nothing at startup and keeps two mutable process-wide
 * values in its companion object; they return to their defaults whenever the process restarts.
 */
package com.elrinix.proxy.app

import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.analytics.VpnSource

/**
 * 应用入口。
 *
 * 继承 [com.elrinix.linkapi.api.GoxApiCoreApp]。
 */
class App : GoxApiCoreApp() {

    override fun onCreate() {
        super.onCreate()
    }

    companion object {
        // ── 全局状态 ──────────────────────────────────────────────────────────────────

        /** 用户是否已手动选择节点 */
        var bLocationSelected = false
        /** 当前 VPN 连接来源 */
        var vpnSource: VpnSource = VpnSource.MAIN
    }
}
