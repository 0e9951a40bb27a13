/*
 * Carries the fields of one config-fetch event. Only resultStatus and durationMs are required, and
 * every other field may be null when unknown.
 */
package com.calrifen.sslog.model.vpn

/**
 * durationMs is a Long in milliseconds. A nullable isFinalConfig keeps "unknown" apart from false,
 * and the source, stage and scope enums are nullable as well.
 */
data class VpnConfigFetchResultParams(
    // 可选，业务侧关联同一次 VPN 会话和配置刷新链路的稳定标识，方便把配置拉取与后续连接行为串联起来。
    val vpnSessionId: String?,
    // 可选，业务侧串联同一次配置刷新或配置请求过程的链路标识，用来还原一次拉取从发起到返回、落库、生效之间发生了什么。
    val requestTraceId: String?,
    // 可选，业务侧使用的 VPN 配置版本号。配置生效、服务端下发或本地缓存命中时都可以带上这个字段，方便判断用户当前用的是哪一版配置。
    val configVersion: String?,
    // 可选，业务侧定义的配置来源。它表示这份配置从哪里进入当前逻辑。
    val configSource: VpnConfigSource?,
    // 可选，业务侧使用的配置阶段。它用来说明本次日志记录的是拉取配置、落库配置，还是实际生效配置。
    val configStage: VpnConfigStage?,
    // 可选，业务侧定义的配置作用范围。它描述本次配置是应用配置还是 VPN 节点配置。
    val configScope: VpnConfigScope?,
    // 可选，业务侧用来表示当前配置是否是本次处理后的最终配置。它适用于存在缓存、短期缓存或弱网降级时。
    val isFinalConfig: Boolean?,
    // 必填，配置处理或拉取是否成功。
    val resultStatus: VpnResultStatus,
    // 必填，从开始请求或开始处理配置到形成最终结果的耗时，单位为毫秒。它用来量化配置链路的状态。
    val durationMs: Long,
    // 可选，业务侧定义的错误码。它用于记录配置拉取或处理阶段的具体失败类型。
    val errorCode: String?
)
