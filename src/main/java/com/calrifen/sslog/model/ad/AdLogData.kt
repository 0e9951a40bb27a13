/*
 * Mutable record for one ad log entry, whose fields Gson maps to the snake_case keys given by
 * @SerializedName.
 */
package com.calrifen.sslog.model.ad

import com.google.gson.annotations.SerializedName

/**
 * Every field starts as an empty string, and the loading time is kept as text rather than a
 * number. Only the String? fields can be set to null in Kotlin, and Gson by default leaves null
 * fields out of its JSON; adLoadingStatus, adLoadingTime, adLoadingErrorMsg, adNodeConnection and
 * adNodeDistrict are non-null.
 */
class AdLogData {
    /// 触发广告的事件 id
    @SerializedName("trigger_id")
    var triggerId: String? = ""

    /// 广告来源
    @SerializedName("ad_source")
    var adSource: String? = ""

    /// 广告加载状态
    @SerializedName("ad_loading_status")
    var adLoadingStatus = ""

    /// 广告加载耗时
    @SerializedName("ad_loading_time")
    var adLoadingTime = ""

    /// 广告加载错误码
    @SerializedName("ad_loading_error_code")
    var adLoadingErrorCode: String? = ""

    /// 广告加载错误信息
    @SerializedName("ad_loading_error_msg")
    var adLoadingErrorMsg = ""

    /// 广告加载节点连接信息
    @SerializedName("ad_node_connection")
    var adNodeConnection = ""

    /// 广告加载节点区域
    @SerializedName("ad_node_district")
    var adNodeDistrict = ""

    /// 调用广告加载时的 IP
    @SerializedName("ad_loading_ip")
    var adLoadingIp: String? = ""

    /// 广告的 format 类型
    @SerializedName("ad_type")
    var adType: String? = ""

    /// 广告的 ID
    @SerializedName("ad_id")
    var adId: String? = ""

    /// 广告展示状态
    @SerializedName("ad_show_status")
    var adShowStatus: String? = ""

    /// 广告展示来源
    @SerializedName("ad_show_source")
    var adShowSource: String? = ""

    /// 广告展示时的错误信息
    @SerializedName("ad_show_error_msg")
    var adShowErrorMsg: String? = ""
}
