/*
 * Carries one connection-phase event. vpnSessionId, connectionId, phaseName, phaseResult and
 * durationMs are non-null and must be supplied, while every other field may be null.
 */
package com.calrifen.sslog.model.vpn

/**
 * vpnSessionId groups the attempts of one connect flow, and connectionId tells those attempts
 * apart. retryIndex and fallbackIndex are nullable Ints with no range check, and errorCategory
 * stays a free-form String.
 */
data class VpnConnectionPhaseParams(
    // 必填，业务侧生成的 VPN 会话标识。它用来把一次完整的连接主流程串起来，后续可以使用它反查同一次连接点击下的完整技术链路。
    val vpnSessionId: String,
    // 必填，业务侧生成的连接标识。它通常对应一次连接尝试，可用于区分同一次点击下的不同连接尝试或不同节点连接动作。
    val connectionId: String,
    // 必填，业务侧定义的连接阶段。它说明当前记录的是连接主流程中的哪一个阶段，例如配置拉取、DNS、Socket 或最终连接完成。
    val phaseName: VpnConnectionPhaseName,
    // 必填，当前阶段的处理结果。它用来区分阶段成功、阶段失败和阶段跳过。
    val phaseResult: VpnPhaseResult,
    // 必填，当前阶段从开始到结束的耗时，单位为毫秒。它用来分析连接启动链路中的性能开销和异常阶段。
    val durationMs: Long,
    // 可选，业务侧定义的错误分类，例如 timeout、protocol_error、handshake_error。它用于对失败阶段进行归类统计。
    val errorCategory: String?,
    // 可选，业务侧定义的更细粒度错误码。它用于帮助排查当前阶段内部的具体失败原因。
    val errorCode: String?,
    // 可选，业务侧使用的服务器标识。它用来标记当前连接阶段是针对哪台服务端执行的，方便分析某个服务器的连接表现是否异常。
    val serverId: String?,
    // 可选，业务侧使用的具体连接协议。如果阶段是围绕协议准备或协议握手进行的，这个字段可以帮助区分实际用的是哪个协议。
    val protocol: VpnProtocol?,
    // 可选，业务侧在当前连接阶段已经发生的协议重试次数。它用于分析同一类协议在阶段内部经历了多少次重试。
    val retryIndex: Int?,
    // 可选，业务侧在当前连接阶段触发的协议切换或备用序号。它用来描述当前阶段为什么会使用某个替代协议或替代方案。
    val fallbackIndex: Int?,
    // 可选，业务侧识别到的弱网、丢包、限流、拦截或其他网络阻断信号。它可以帮助解释当前阶段异常背后的外部因素。
    val restrictionSignal: String?,
    // 可选，业务侧当前连接阶段使用的配置版本号。它用于判断本次阶段结果对应的是哪版配置。
    val configVersion: String?
)
