/*
 * Holds an app configuration parsed with Gson. It carries a global switch, time and traffic
 * values, a list of per-scene entries, an optional placement config and lists of blocked server
 * IDs and package names. The scene lookups search the scene list for an enabled entry of a given
 * type. The placement check builds on those lookups and applies its rules from broadest to
 * narrowest.
 */
package com.elrinix.linkapi.api.data

import com.google.gson.annotations.SerializedName

data class GoxApiConfigInfo(
    /**
     * 版本号
     */
    var version: Int = 0,
    /**
     * 全局开关，若 false 则所有广告都不展示
     */
    var enable: Boolean = false,
    var enableFlow: Boolean = false,
    /**
     * 新手引导功能是否开启
     */
    var enableGuide: Boolean = false,
    /**
     * 本地通知展示周期（单位：分）
     */
    var localNotifyTime: Long = 24 * 60,
    /**
     * 免费时长（单位：秒）
     */
    var availableTime: Int = 5 * 60 * 60 / 60,
    /**
     * 广告领取时长（单位：秒）
     */
    var addOneTime: Int = 10 * 60 * 60 / 60,
    /**
     * 默认配置地址
     */
    var defaultUrl: String? = null,
    /**
     * 各场景配置
     */
    var scenes: List<Scene> = mutableListOf(),

    /**
     * 流量限额下发开关
     */
    var trafficLimitEnabled: Boolean = false,
    /**
     * 首次会话流量额度
     */
    var trafficFirstSessionLimitMb: Double = 0.0,
    /**
     * 每次递减值
     */
    var trafficDecrementMb: Double = 0.0,
    /**
     * 最小会话流量额度
     */
    var trafficMinSessionLimitMb: Double = 0.0,

    var nonConnectClickTimes : Int = 0,

    /**
     * 新版广告各位置独立开关
     */
    var adPlacement: AdPlacementConfig? = null,
    /**
     * 后台需要屏蔽的服务器 ID 列表
     */
    @SerializedName("block_server_ids")
    var blockServerIds: List<Int> = emptyList(),

    /**
     * 黑名单包名列表
     */
    var blackPackName: MutableList<String> = mutableListOf()
) {
    /**
     * Returns the first scene, in list order, whose scene string equals the type's typeString and
     * whose enable flag is true. A matching but disabled entry is skipped, so a later enabled
     * duplicate can still win. The result is null when none qualify or scenes is empty.
     */
    fun getSceneByType(type: SceneType): Scene? {
        for (scene in scenes) {
            if (scene.scene == type.typeString && scene.enable) {
                return scene
            }
        }
        return null
    }

    fun bSceneByTypeEnabled(type: SceneType): Boolean {
        // getSceneByType only ever returns enabled scenes, so this is true exactly when an enabled
        // matching scene exists.
        return getSceneByType(type)?.enable == true
    }

    /**
     * 根据新版配置判断广告位是否可用
     */
    fun isAdPlacementEnabled(placement: AdPlacement): Boolean {
        // The global switch is checked first; when it is off, neither the scene nor the placement
        // config is consulted.
        if (!enable) return false
        val sceneEnabled = bSceneByTypeEnabled(placement.sceneType)
        if (!sceneEnabled) return false
        // When adPlacement is null, a default-constructed AdPlacementConfig decides, so a missing
        // config does not by itself block the placement.
        return (adPlacement ?: AdPlacementConfig()).isEnabled(placement)
    }
}
