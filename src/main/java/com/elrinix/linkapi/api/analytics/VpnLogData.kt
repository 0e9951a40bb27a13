/*
 * Holds the data of one VPN connect or disconnect event, written to JSON by Gson. Fields with
 * @SerializedName go out under those keys. @Transient fields (node code, timings, byte counts,
 * timestamps) are skipped by Gson and only carry working values in memory. The constructors chain,
 * and each one adds fields on top of the last: type, node IP, address and source, then duration
 * and traffic, then the error message. Fields that are never set keep their defaults, such as
 * vpnStatus 0. Duration and traffic are strings, so callers must format the seconds and byte
 * counts themselves.
 */
package com.elrinix.linkapi.api.analytics

import com.google.gson.annotations.SerializedName

class VpnLogData {
    /**
     * vpn连接状态 1-连接成功；2-连接失败；3-已经断连； 0-连接中
     */
    @SerializedName("vpn_status")
    var vpnStatus: Int = 0

    /**
     * No constructor sets this field, so it stays -1 unless assigned; a null value is left out of
     * the JSON under Gson's default settings.
     */
    @SerializedName("prohibition_connection")
    var prohibitionConnection : Int? = -1

    /**
     * vpn连接失败/断开的错误信息
     */
    @SerializedName("vpn_error_msg")
    var vpnErrorMsg: String? = ""

    /**
     * vpn连接的node IP
     */
    @SerializedName("vpn_node_ip")
    var vpnNodeIp: String = ""

    /**
     * vpn连接的node 地址
     */
    @SerializedName("vpn_node_address")
    var vpnNodeAddress: String = ""

    /**
     * vpn连接的持续时⻓ 单位: 秒s
     */
    @SerializedName("vpn_user_time")
    var vpnUserTime: String? = ""

    /**
     * vpn连接到断开整的期间⽤户消耗的⽹络流量 单位: 字节B
     */
    @SerializedName("vpn_user_traffic")
    var vpnUserTraffic: String? = ""
    /**
     * 节点 id transient
     */
    @Transient
    var nodeCode: String? = ""

    /**
     * 连接耗时 单位: ms 毫秒 transient
     */
    @Transient
    var connectMs: Long? = 0

    /**
     * nodeUpload  上传字节 transient
     */
    @Transient
    var uploadBytes: Long? = 0

    /**
     * nodeDownload  下载字节 transient
     */
    @Transient
    var downloadBytes: Long? = 0

    /**
     * nodeConsume   总流量 字节数 上传 + 下载 transient
     */
    @Transient
    var totalBytes: Long? = 0

    /**
     * vpn连接开始时间 | 发起时间（毫秒值，时间戳，vpn_status非连接状态时有值） transient
     */
    @Transient
    var vpnStartTime: Long? = 0

    /**
     * vpn连接成功时间 （毫秒值，时间戳，vpn_status为连接成功时有值） transient
     */
    @Transient
    var vpnConnectedTime: Long? = 0

    /**
     * vpn连接断开结束时间   （毫秒值，时间戳，vpn_status为非连接成功时有值） transient
     */
    @Transient
    var vpnDisConnectedTime: Long? = 0

    /**
     * vpn连接类型 1-连接VPN 2-用户主动断开VPN 3-切换VPN 4-连接超时主动断开 5-流量耗尽主动断开
     */
    @SerializedName("vpn_type")
    var vpnType: Int = 0

    /**
     * vpn连接来源 1-主页 2-node 3-其它
     */
    @SerializedName("vpn_source")
    var vpnSource: Int = 0

    /**
     * Leaves every field at its default; Gson can also use it when it builds instances from JSON.
     */
    constructor()

    /**
     * The codes taken by vpnType and vpnSource match those of the VpnType and VpnSource enums, for
     * example 1 for a connect started from the home page.
     */
    constructor(
        vpnType: Int,
        vpnNodeIp: String,
        vpnNodeAddress:String,
        vpnSource: Int,
    ) {
        this.vpnType = vpnType
        this.vpnNodeIp = vpnNodeIp
        this.vpnNodeAddress = vpnNodeAddress
        this.vpnSource = vpnSource
    }

    /**
     * Calls the four-argument constructor first, then sets duration and traffic, which stay "" in
     * the shorter form.
     */
    constructor(
        vpnType: Int,
        vpnNodeIp: String,
        vpnNodeAddress:String,
        vpnSource: Int,
        vpnUserTime: String,
        vpnUserTraffic: String
    ) : this(vpnType, vpnNodeIp,vpnNodeAddress, vpnSource) {
        this.vpnUserTime = vpnUserTime
        this.vpnUserTraffic = vpnUserTraffic
    }

    /**
     * End of the chain: all earlier fields are set first, and vpnErrorMsg is assigned last.
     */
    constructor(
        vpnType: Int,
        vpnNodeIp: String,
        vpnNodeAddress:String,
        vpnSource: Int,
        vpnUserTime: String,
        vpnUserTraffic: String,
        vpnErrorMsg: String
    ) : this(vpnType, vpnNodeIp,vpnNodeAddress , vpnSource, vpnUserTime, vpnUserTraffic) {
        this.vpnErrorMsg = vpnErrorMsg
    }
}
